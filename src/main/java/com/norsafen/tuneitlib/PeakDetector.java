/*
 * Finds local maxima in a sample block from sign changes of the slope between neighbours, writing
 * their indices into the caller's array and optionally ordering them by height; the public fields
 * report the last call.
 */
package com.norsafen.tuneitlib;

public final class PeakDetector {
	public int maxValue, minValue, peakIndex, peakCount;
	float threshold;
	Boolean enabled;
	
	public PeakDetector(float detectThreshold, Boolean detectEnabled) {
		threshold = detectThreshold;
		enabled = detectEnabled;
	}
	
	public final void detect(Boolean doSort, short[] samples, int measurePoints, short[] peaks) {
		int i, j, n, delta, gradient = 0, gradientLength = 0;
		short lastSample;
		
		maxValue = -32000;
		minValue = 32000;
		peakIndex = 0;
		lastSample = samples[0];
		peakCount = 0;
		
		// Stops after measurePoints/2 peaks, which is how many entries peaks must hold.
		for (i = 1; i < measurePoints && peakCount < measurePoints/2; i++) {
			short sample = samples[i];
			delta = sample - lastSample;

			if (delta == 0)
				gradientLength++;
			else
			{
				// Slope changes sign: a falling edge marks a peak, centred on any flat top
				if ((delta < 0 && gradient > 0) || (delta > 0 && gradient < 0)) {
					if (delta < 0) {
						// For samples 1,3,5,5,5,2 the fall at index 5 follows a flat run of 2, so
						// the peak index is 5-1-1 = 3, the plateau's middle.
						peaks[peakCount] = (short) (i - 1 - (gradientLength/2));
						if (lastSample > maxValue)
							peakIndex = peaks[peakCount];
						peakCount++;
					}

					if (lastSample > maxValue)
						maxValue = lastSample;
					if (lastSample < minValue)
						minValue = lastSample;
				}
				
				gradient = delta;
				gradientLength = 0;
			}
			
			lastSample = sample;
		}
		
		// Sort peaks in descending order
		if (doSort == true) {
			// Each pass swaps any taller later peak into slot i, leaving indices ordered from
			// highest sample to lowest.
			for (i=0; i<peakCount; i=n) {
				n = i + 1;
				for (j=n; j<peakCount; j++)
					if (samples[peaks[i]] < samples[peaks[j]]) {
						int index = peaks[i];
						peaks[i] = peaks[j];
						peaks[j] = (short) index;
					}
			}
		}
	}
}
