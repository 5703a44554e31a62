/*
 * Synthesises a tone on a background thread and streams it to the owner's AudioTrack. Each buffer
 * of 16-bit samples comes from a sine, optionally mixed with a partial at four times its
 * frequency, then clamped and faded. Playback continues until the owner's playing flag clears, the
 * task is cancelled, or about ten seconds of samples have passed. The final buffer fades to
 * silence before the track is flushed and stopped, and onPostExecute then has the owner send its
 * stop message.
 */
package com.norsafen.tuneitlib;

import android.os.AsyncTask;
import android.util.Log;

final class PlayTask extends AsyncTask {
	final WavePlayer owner;
	double angularFrequency;
	double angularStep;
	float amplitude = 0;
	float modulatedValue;
	float attackGain;
	float sustainGain;
	float releaseGain;
	float currentGain;
	int maxSample;
	float phase;
	double phaseStep;
	long sampleIndex;
	int peakLevel;
	int fadeLength;
	int stopIndex;
	short sampleValue;
	
	
	final private Long generateWave()
	{
		
		
		float frequency = owner.pitchScale;
		int cents;
		float preValue;
		boolean startPending = true;
		int count;
		int attackTone;

		cents = (int) ((float) (owner.pitchMap.freqToCents(frequency) + owner.detuneCents / 100.0) + 0.5);
		attackTone = cents + 9;
		maxSample = 32700;
		// angularStep is the number of samples per cycle. With sampleRate 11025, baseFactor 1 and
		// frequency 441 it is 25, giving 2π/25 ≈ 0.251 radians per sample.
		angularStep = owner.sampleRate * owner.baseFactor / frequency;
		angularFrequency = 2 * (float) Math.PI / angularStep; 
		phaseStep = angularFrequency * 4;
		phase = 0;
		peakLevel = (int) ((owner.volume / 127.0f) * maxSample);
		
		// Notes up to 80 get a tone two octaves higher mixed in, more of it the lower the note.
		if (attackTone <= 80)
		{
			// Only the sign of attackGain is read later, as the switch for mixing. The mix uses
			// sustainGain for the base sine and releaseGain for the partial. With attackTone 50
			// these are 0.6 and 0.4. Below 20, attackGain turns negative and the plain sine is
			// used.
			attackGain = ((attackTone - 20) * .8f) / 60.0f;
			sustainGain = attackGain + .2f;
			releaseGain = 1 - sustainGain;
		}
		else
		{
			attackGain = -1;
			sustainGain = -1;
			releaseGain = -1;
		}
		stopIndex = -1;
		// At 11025 Hz the fade lasts 344 samples, about 31 ms.
		fadeLength = owner.sampleRate / 32;
		count = 99;
		owner.playing = true;
		for(sampleIndex = 0;;)
		{
			for (int index = 0; index < owner.bufferSize; index++)
			{
				// A stop starts inside this buffer only while fadeLength samples still follow the
				// index. Otherwise the check after the write sets stopIndex to 0, so the next
				// buffer fades from its start.
				if (stopIndex < 0 && (!owner.playing || isCancelled()) && index < owner.bufferSize - fadeLength)
				{
					stopIndex = index;
				}
				sampleIndex = sampleIndex + 1;
				currentGain = owner.sineTable.sine((float) angularFrequency * sampleIndex);
				if (attackGain < 0)
				{
					amplitude = peakLevel * currentGain;
				}
				else
				{
				preValue = (float) phaseStep * sampleIndex + phase;
				modulatedValue = owner.sineTable.sine(preValue);
				amplitude = peakLevel * ((currentGain * sustainGain) + (modulatedValue * releaseGain));
				}		
				if (amplitude >= maxSample)
					amplitude = maxSample;
				if (amplitude <= -maxSample)
					amplitude = -maxSample;
				// Fade in at the start and out after the stop point, over fadeLength samples.
				if (sampleIndex < fadeLength)
				{
					amplitude = amplitude * sampleIndex/fadeLength;
				}
				if (stopIndex >= 0)
				{
					if (index > stopIndex + fadeLength)
					{
						amplitude = 0;
					}
					else
					{
						amplitude = amplitude * ((stopIndex + fadeLength) - index) / fadeLength;
					}
				}
				sampleValue  = (short)(amplitude + 0.5D);
				owner.buffer[index] = sampleValue;
			}
			if (startPending)
			{
				try
				{
					// The track starts once, after the first buffer is filled; if play fails, the
					// loop ends without writing.
					owner.track.play();
					startPending = false;
				}
				catch (Exception e)
				{
					Log.d("norsafen", "WavePlay.OnPreexecute play  error ");
					break;
				}
			}
			try
			{
				count = owner.track.write(owner.buffer, 0, owner.bufferSize);
			}
			catch (Exception e)
			{
				Log.d("norsafen", "WavePlay.PlayStream write  error="+ count);
				break;
			}
			if (stopIndex >= 0)
				break;
			else
			{
				if (!owner.playing || isCancelled() || sampleIndex > owner.sampleRate * 10)
				{
					stopIndex = 0;
				}
			}
		}
		owner.track.flush();
		try
		{
		owner.track.stop();
		}
		catch (Exception e)
		{
			Log.d("norsafen", "WavePlay.SoundOff stop  error ");
			
		}
		return (long) 0;
	}

	protected final Object doInBackground(Object ... args) {
	
		return generateWave();
	}
	
	protected final void onProgressUpdate(Object ... values) {	
	}
	
	protected final void onPostExecute(Object result) {
		owner.sendStopMessage();
	}
	
	

	
	PlayTask(WavePlayer ofTask)
	{
		super();
		owner = ofTask;
		
	}

}
