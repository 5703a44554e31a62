/*
 * Holds the settings and playback state shared with PlayTask: pitch and volume inputs, the sample
 * buffer, the AudioTrack, and the playing flag. PlayTask polls that flag to begin its fade-out.
 * WavePlayer's own methods release the track, request a stop, and post a message whose what is 15
 * to the handler when playback ends.
 */
package com.norsafen.tuneitlib;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

public final class WavePlayer {
	
	Temperament pitchMap;
	public int  sampleRate = 11025;
	int bufferCount;
	float pitchScale;
	int volume;
	float baseFactor;
	float maxAmplitude;
	int startOffset;
	Boolean playing;
	Boolean cancelled;
	Boolean stopped;
	public int  bufferSize;
	short[] buffer;
	AudioTrack track;
	PlayTask task;
	String label;
	int stopOffset;
	int detuneCents;
	public int writtenFrames;
	Handler handler;
	SineTable sineTable;
	
	public WavePlayer(int v, float base, float max, Temperament map, Handler notify )
	{
		volume = v;
		baseFactor = base;
		startOffset = 0;
		stopOffset = 0;
		maxAmplitude = max;
		bufferCount = 0;
		pitchMap = map;
		handler = notify;
		label = null;
		cancelled = false;
		stopped = false;
		writtenFrames = 0;
		bufferSize = 0;
		track = null;
		task = null;
		sineTable = new SineTable();
	}
	
	public final int releaseTrack()
	{
		int result = -1;
		if (track != null)		
		{
			track.release();		
			// getState is read after release, so the result reports the released track's state, or
			// -1 when there was no track.
			result = track.getState();
			track = null;
		}
		return result;
	}
	
	public final void cancelPlayback(Boolean cancel)
	{
		if (task != null)
		{
			if (cancel == true)
			{
				task.cancel(true);
			}
			// Clearing playing, not only cancelling, lets PlayTask fade out; nothing happens when
			// no task exists.
			playing =  false;
		}
	}
	
	final void sendStopMessage()
	{
		final Message msg = new Message();
		msg.what = 15;
		msg.arg1 = 0;
		msg.arg2 = 0;
		handler.sendMessage(msg);
	}
}
