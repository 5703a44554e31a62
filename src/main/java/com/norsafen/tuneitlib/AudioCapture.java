/*
 * Opens an Android microphone recorder and turns each fixed block of 16-bit mono samples it reads
 * into a shorter chunk, downsampled by averaging or through a FirFilter and scaled by a bit shift.
 * configure must succeed before start and readSamples. It picks a target rate from a peak
 * frequency, builds the recorder with fallback across the rates, sizes the read buffer, records
 * which audio effects are on and sets up the filter.
 */
package com.norsafen.tuneitlib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

public final class AudioCapture {
	/**
	 * Effect states are -1 when unavailable, 0 when created but disabled and 1 when enabled.
	 */
	public int latencyMs, noiseSuppressorState = -1, echoCancelerState = -1, gainControlState = -1;
	/**
	 * actualRate and frameCount are the recorder's rate and samples per read; sampleRate and
	 * chunkSize are what readSamples delivers, so frameCount/chunkSize is the decimation factor.
	 */
	public int bufferSize, frameCount, actualRate, sampleRate, chunkSize;
	public short minSample, maxSample;
	
	int cutoff;
	FirFilter filter;
	private short[] buffer;
	private AudioRecord recorder = null;
	private NoiseSuppressor noiseSuppressor = null;
	private AcousticEchoCanceler echoCanceler = null;
	private AutomaticGainControl gainControl = null;
	private boolean useVoiceSource = true, allowResample = true, useFilter = false;

	/**
	 * Paired by index; each pair spans about 186 ms (2048/11025 and 8192/44100), so the block
	 * ratio between two pairs equals their rate ratio.
	 */
	int[] sampleRates = {11025, 22050, 44100}, chunkSizes = {2048, 4096, 8192};
	int rateCount = 3;
	
	public AudioCapture(boolean allowRS, boolean filter) {
		actualRate = 0;
		sampleRate = sampleRates[0];
		chunkSize = chunkSizes[0];
		recorder = null;
		useVoiceSource = true;
		allowResample = allowRS;
		useFilter = filter;
	}
	
	/**
	 * Returns a positive value only when an initialized recorder now exists; a failing size query,
	 * an uninitialized recorder or an exception yields zero or less.
	 */
	private final int createRecorder(int sampleRate, int size) {
		int i, status;

		status = AudioRecord.getMinBufferSize(
				sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		if (status > 0) {
			// Smallest size*4 + k*size*2 that is at least the minimum buffer size
			for (i=size*4; i < status; i+=size*2)
				;
			// For size 2048 and a minimum of 20000 bytes, i runs 8192, 12288, 16384, 20480, so
			// bufferSize is 20480.
			bufferSize = i;
			
			try {
				recorder = useVoiceSource ?
					new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize) :
					new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				
				status = recorder.getState();
				if (status <= 0) {
					recorder.release();
					recorder = null;
				}
			} catch (Exception e) {
				status = -1;
			}
		}

		return status;
	}
	
	/**
	 * Returns the recording state, or -1 without a recorder; a start failure is only logged, so
	 * the returned state is the sole sign of success.
	 */
	public final int start() {
		int status = -1;
		
		if (recorder != null) {
			try {
				recorder.startRecording();
			} catch (IllegalStateException e) {
				Log.e("norsafen ", "error start recording");
				e.printStackTrace();
			}
			status = recorder.getRecordingState();
		}
		
		return status;
	}
	
	public final int configure(int peakHz) {
		int i, index = 0, status = -1;

		cutoff = peakHz;
		
		// Takes the lowest rate whose half exceeds the peak: 6000 Hz fails 11025 (half 5512) and
		// takes 22050; if none qualifies, the previous sampleRate and chunkSize stay.
		for (i = 0; i < rateCount; i++) {
			if (cutoff < sampleRates[i] / 2) {
				index = i;
				sampleRate = sampleRates[i];
				chunkSize = chunkSizes[i];
				break;
			}
		}
		
		if (chunkSize < 0) {
			for (i=0; i<rateCount; i++) {
				if (chunkSizes[i] == 0) {
					index = i;
					sampleRate = sampleRates[i];
					chunkSize = chunkSizes[i];
					break;
				}
			}
		}

		if (recorder != null) {
			stop();
			release();
		}

		if (sampleRate < 44100 && allowResample) {
			status = createRecorder(sampleRate, chunkSize);
			if (status > 0) {
				actualRate = sampleRate = sampleRates[index];
				frameCount = chunkSize = chunkSizes[index];
			}
		}
		
		// Fall back from the highest rate down until a recorder can be created
		if (status <= 0) {
			actualRate = sampleRates[2];
			frameCount = chunkSizes[2];

			// sampleRate only drops when the hardware rate falls below it. For target 11025, a
			// recorder at 44100 reads 8192 samples for a 2048 chunk, factor 4; at 22050 it reads
			// 4096, factor 2.
			for (i = rateCount-1; i >= 0 && status <= 0; i--) {
				actualRate = sampleRates[i];
				if (actualRate < sampleRate) {
					sampleRate = actualRate;
					chunkSize = chunkSizes[i];
				}

				frameCount = chunkSizes[i];
				status = createRecorder(actualRate, frameCount);
			}
		}

		if (status > 0) {
			buffer = new short[frameCount];
			for (i = 0; i < frameCount; i++)
				buffer[i] = 0;

			latencyMs = frameCount * 1000 / actualRate;
		} else
			return status;

		i = recorder.getAudioSessionId();
		
		noiseSuppressorState = -1;
		if (NoiseSuppressor.isAvailable()) {
			noiseSuppressor = NoiseSuppressor.create(i);
			if (noiseSuppressor.getEnabled() == true)
				noiseSuppressorState = 1;
			else
				noiseSuppressorState = 0;
		}

		echoCancelerState = -1;
		if (AcousticEchoCanceler.isAvailable()) {
			echoCanceler = AcousticEchoCanceler.create(i);
			if (echoCanceler.getEnabled() == true)
				echoCancelerState = 1;
			else
				echoCancelerState = 0;
		}
		
		gainControlState = -1;
		if (AutomaticGainControl.isAvailable()) {
			gainControl = AutomaticGainControl.create(i);
			if (gainControl.getEnabled() == true)
				gainControlState = 1;
			else
				gainControlState = 0;
		}

		// The filter runs at the hardware rate and decimates by the same factor readSamples uses.
		if (useFilter == true) {
			filter = new FirFilter(actualRate, false);
			filter.configure(frameCount/chunkSize, cutoff);
		}
		
		return status;
	}

	/**
	 * samples must hold chunkSize entries. When not recording or on a short read, those entries
	 * are zeroed and the count or error code is returned; otherwise chunkSize values are written.
	 */
	public final int readSamples(short[] samples, short sampleShift) {
		int i, sample, numSamples=0, state = recorder.getRecordingState();

		if (state != AudioRecord.RECORDSTATE_RECORDING)
			numSamples = 0;
		else
			numSamples = recorder.read(buffer, 0, frameCount);

		if (numSamples < frameCount || numSamples == AudioRecord.ERROR_INVALID_OPERATION) {
			for (i=0; i<chunkSize; i++)
				samples[i] = 0;
			
			return numSamples;
		}

		// Downsample by rate, either through the filter or by averaging
		int rate = frameCount / chunkSize;
		// ENCODING_PCM_16BIT is 2, so the shift is 16 - sampleShift; sampleShift 12 shifts by 4,
		// turning 32767 into 2047.
		int average = 0, toShift = (AudioFormat.ENCODING_PCM_16BIT * 8) - sampleShift;
		
		minSample = 32000;
		maxSample = -32000;
		
		for (i=0, sample=0; i < frameCount; i++) {
			if (sample >= chunkSize)
				break;
			
			int value = buffer[i];
			boolean nextSample = true;
			
			if (rate > 1) {
				// Only the last input of each group of rate inputs produces an output, so
				// frameCount inputs give chunkSize outputs; the filter still sees every input.
				if (i % rate == rate-1)
					nextSample = true;
				else
					nextSample = false;

				if (useFilter == true) {
					value = (short)filter.filter((short) value, nextSample);
				} else {
					average += value;
					if (nextSample == true) {
						value = (short) (average / rate);
						average = 0;
					}
				}
				
				if (nextSample == false)
					continue;
			}

			value >>= toShift;
			
			if (value < minSample)
				minSample = (short) value;
			if (value > maxSample)
				maxSample = (short) value;
			
			samples[sample++] = (short) value;
		}
		
		return numSamples;
	}

	public final int stop() {
		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			recorder.stop();
		return recorder.getRecordingState();
	}
	
	/**
	 * Frees the recorder and any created effects and clears actualRate; returns the state read
	 * after release, or -1 when there was nothing to release.
	 */
	public final int release() {
		int status = -1;
		
		if (recorder != null) {
			recorder.release();
			if (noiseSuppressor != null) noiseSuppressor.release();
			if (echoCanceler != null) echoCanceler.release();
			if (gainControl != null) gainControl.release();
			status = recorder.getState();
			actualRate = 0;
			recorder = null;
		}
		
		return status;
	}
}
