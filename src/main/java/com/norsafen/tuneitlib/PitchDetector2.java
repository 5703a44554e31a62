package com.norsafen.tuneitlib;

/*
*  PitchDetector2 performs a "Real Cepstrum" analysis to pick up 
*  the components from FFT (last step of computing a Real Cepstrum) 
*  which contains information about the fundamental frequency of 
*  the spectrum being analyzed. It also calls an instance of class Fft
*  and extracts out peaks from a spectrum using PeakDetector.
*/
public final class PitchDetector2 {
	
	/**
	 * Spectrum data is 1-based: index 0 is never written. After a forward transform, bin i's real
	 * and imaginary parts sit at 2i-1 and 2i.
	 */
	public int fftSize;					// Size of spectrum FFT (and length of sample buffer)
	public float spectrum[];			// Array of computed spectrum magnitudes

	public float peakDb;				// Level of highest peak in dB of last processed data frame	
	public int peakBin;					// Index of highest spectrum maximum in last processed data frame
	public float binWidth;				// Width of each frequency bin

	public float sampleRate;			// Current sample rate in S/s
	public float dbOffset;				// Offset for dB computation
	public float powerFloor;			// Value for lowest possible power before dB conversion (equivalent noiseFloor)

	public int harmonicNumerator;
	public int harmonicDenominator;
	public float fundamentalFreq;			// Frequency computed from detected pitch
	
	float[] scratchBuffer;
	float weightCurve[];

	Boolean trackPeaks;
	Boolean useHannWindow;

	//-- Parameters for Hamming-Windowing
	float hammingAlpha = 0.54f;
	// Hamming coefficient (alpha + beta should be 1.0)
	float hammingBeta = 0.46f;
	// Hamming coefficient (alpha + beta should be 1.0)
	float twoPi = 2.0f * (float) Math.PI;

	float noiseFloor;					// Noise floor in dB

	int weightingMode;				// Frequency weighting mode (0=none, 1=A, 2=B, 3=C)

	BandFilter bandFilter = null;
	int bandCount = 5;
	int maxGainDb = 20;
	short bandBuffer[] = new short[5];
	int[] bandLevels = new int[5];

	int lastPitchBin = -1;  // Bin number of last known pitch frequency (used for harmonic preservation)

	float hannWindow[];				// Windowing function applied before the FFT

	float spectrumBuffer[];

	short pcmBuffer[];

	short sampleBuffer[];			// Array for sample data
	short autocorrBuffer[];			// Array for computed autocorrelation data
	
	SineTable twiddles;
	Fft fft;

	short peakIndices[];

	float[] weightScratch;
	TunerSettings settings;
	PitchSmoother[] smoothers;
	int minFreq;
	int maxFreq;
	int minBin;
	int maxBin;
	short decimation;
	short bitDepth;
	PeakDetector peakDetector;
	short[] peakSamples;

	// Constructor
	public PitchDetector2(int bufferLength, short bitDepth, float sampleRate,
			int noiseFloor, Boolean trackPeaks, Boolean useHannWindow, int freqMin, int freqMax, TunerSettings settings) {
		super();
		
		this.settings = settings;
		smoothers = new PitchSmoother[this.settings.harmonicCount + 1];
		this.sampleRate = sampleRate;
		this.trackPeaks = trackPeaks;
		this.useHannWindow = useHannWindow;
		this.noiseFloor = noiseFloor;
		this.weightingMode = 0;
		this.lastPitchBin = -1;
		this.bitDepth = bitDepth;
		decimation = 1;
		fftSize = 1;

		int maxLength = bufferLength / decimation;
		// Finds the largest power of two not above bufferLength. For example, 3000 stops at 4096
		// and is halved to 2048, and 2048 itself also gives 2048. A bufferLength below 1 leaves
		// fftSize at 0.
		while (fftSize <= maxLength) {	// Use highest fft size smaller then data buffer size
			fftSize = fftSize * 2;
		}
		fftSize = fftSize / 2;

		sampleBuffer = new short[fftSize];
		spectrum = new float[fftSize + 1];
		spectrumBuffer = new float[fftSize + 1];
		scratchBuffer = new float[fftSize + 1];
		autocorrBuffer = new short[fftSize];
		peakIndices = new short[fftSize / 4];

		binWidth = sampleRate / decimation / fftSize;// Bandwidth per FFT bin
		minBin = (int) (freqMin / binWidth + 0.5);
		// Bin 1 and below are never searched. The first complex pair holds no usable pitch
		// information and is cleared before every inverse transform.
		if (minBin < 2) {
			minBin = 2;
		}
		maxBin = (int) (freqMax / binWidth + 1.0);
		if (maxBin <= minBin) {
			maxBin = minBin + 1;
		}
		// Capped at fftSize/2, the highest bin the half-spectrum loops address.
		if (maxBin > fftSize / 2) {
			maxBin = fftSize / 2;
		}

        this.minFreq = freqMin;
        this.maxFreq = freqMax;

		// Full-scale level minus 12 dB. For 16 bits this is 20*log10(65536) - 12 ≈ 84.3. bitDepth
		// must stay below 63 for the shift.
		dbOffset = (float) (20 * Math.log10(1L << this.bitDepth)) - 12.0f;
		// Linear power that converts back to exactly noiseFloor dB after dbOffset is subtracted.
		// Anything weaker is clamped to noiseFloor.
		powerFloor = (float) Math.pow(10.0, (this.noiseFloor + dbOffset) / 10);

		this.hannWindow = new float[fftSize];
		int i, N2 = fftSize / 2;
		float mul = twoPi / (float) fftSize;
		// 0.54 + 0.46*cos centred on N2: the value is 1.0 at the middle sample and 0.08 at both
		// ends.
		for (i = 0; i < fftSize; i++) {
			hannWindow[i] = (float) (hammingAlpha + hammingBeta
					* Math.cos(mul * (i - N2)));
		}

		// Create frequency weighting curve (if active)
		if (weightingMode > 0) {
			weightCurve = new float[fftSize / 2 + 1];
			weightScratch = new float[fftSize / 2 + 1];
			float g0 = weightingGain(1000, weightingMode);
			for (i = minBin; i <= maxBin; i++) {
				float g = weightingGain(i * binWidth, weightingMode);
				// Normalised to the 1 kHz gain and squared, because it multiplies power, not
				// amplitude.
				weightCurve[i] = g / g0;
				weightCurve[i] *= weightCurve[i];
			}
		}

		twiddles = new SineTable();
		fft = new Fft(twiddles);
		peakDetector = new PeakDetector(this.sampleRate, true);

		peakIndices = new short[bufferLength / 2];
		pcmBuffer = new short[bufferLength];
		peakSamples = new short[bufferLength];
		
		for (int j = 0; j < this.settings.harmonicCount + 1; j++) {
			smoothers[j] = new PitchSmoother();
			smoothers[j].reset();
		}

        reset();
	}

	public final float computeStretchedPitch(
			short[] monoBuffer, int bufferSize, float scaledRate, float pitchValue, int signalSpan, int upperHarmonic, int fixedHarmonic,
			Boolean useFixedFactor, PitchDetector pitchDetector, Temperament temperament,
			int[] harmonicNotes, float[] harmonicFreqs, float[] harmonicCents, int[] harmonicPeaks) {

        // Read before the loop below overwrites element 0 with sentinels.
        float basePitch = harmonicCents[0];

		float sumVi2 = 0.0f; // Sum of (i+1)^2 - 1
		float sumViVj = 0.0f; // Sum of cent errors of the harmonics

		int n = 0;

		for (int i = 0; i < upperHarmonic; i++) {

			if (fixedHarmonic > 0 && i != fixedHarmonic-1) {
				continue;
			}

			// Each examined harmonic starts from these "not found" values, so skipped ones report
			// -1, -9999 and noiseFloor.
			harmonicFreqs[i] = -1.0f;
			harmonicCents[i] = -9999.0f;
			harmonicNotes[i] = -1;
			harmonicPeaks[i] = (int) noiseFloor;

			float harmonicFreq = pitchValue * (i + 1);
			if (harmonicFreq > maxFreq || pitchValue < 0.0f) {
				continue;
			}

			if (fixedHarmonic <= 0) {
				int harmonicBin = (int) (harmonicFreq / binWidth + 1);
				// Half the fundamental spacing, in bins. At 110 Hz and about 10.77 Hz per bin,
				// harmonic 1 reads bins 5..16. harmonicBin - peakWindow must stay at or above 0.
				int peakWindow = (int) (pitchValue * 0.5f / binWidth + 1);

				for(int j = 0 ; j < peakWindow * 2 ; j++) {
					// dB values are scaled by 100 into shorts so the peak detector keeps
					// hundredths of a dB. The level is scaled back below.
					peakSamples[j] = (short) (100 * spectrum[harmonicBin - peakWindow + j]);
				}
				peakDetector.detect(false, peakSamples, peakWindow*2, peakIndices);

                // Tie value in spectrum to peak detector...
                if (peakDetector.peakCount > 0) {
                    harmonicPeaks[i] = (int) (peakSamples[peakDetector.peakIndex]/100.0f);
                }
                else {
                    harmonicPeaks[i] = (int) noiseFloor;
                }

                // The fundamental gets its level recorded but is measured only when useFixedFactor
                // is set.
                if (i == 0 && !useFixedFactor) {
                    continue;
                }

				if (harmonicPeaks[i] == noiseFloor) {
					continue;
				}
			}

			float flatThreshold = 0.5f * pitchValue;

			// BEGIN FILTER ===================================================

			applyBandpass(harmonicFreq, (int) (harmonicFreq - flatThreshold), (int) (harmonicFreq + flatThreshold), fftSize, monoBuffer, pcmBuffer);

			// END FILTER =====================================================

			float percentMaxError = 0.15f;
			// The tolerance grows with frequency and is capped at 0.4. At 1 kHz it is 0.25, and it
			// reaches the cap at 2.5 kHz.
			float tolerance = Math.min(harmonicFreq / 10000 + percentMaxError, 0.4f);
			float pitchOfHarmonic = pitchDetector.estimateFrequency(bufferSize, pcmBuffer, (int) scaledRate/minFreq, (int) scaledRate/maxFreq,
				(scaledRate/harmonicFreq), true, tolerance);

			// Compute measured frequency into cents
			float newCents;

			// Only pitches between 1 Hz and a twentieth of the sample rate count. Anything else
			// becomes -1.
			if (pitchOfHarmonic > 1 && pitchOfHarmonic < this.sampleRate / 20.0) {
				newCents = (float) temperament.freqToCents(scaledRate / pitchOfHarmonic);
			} else {
				newCents = -1.0f;
			}

			PitchSmoother smooth;

			// A fixed harmonic uses the extra smoother, otherwise each harmonic has its own
			if (fixedHarmonic > 0) {
				smooth = smoothers[settings.harmonicCount];
			} else {
				smooth = smoothers[i];
			}

			// The smoother is fed even with -1, so failed measurements still advance its state.
			float smoothedCents = smooth.smooth(newCents, signalSpan);

			if (newCents > 0) {

				if (fixedHarmonic > 0) {
					harmonicCents[i] = smoothedCents;
					// In fixed-harmonic mode only that harmonic is processed and the result is
					// returned through the array.
					return 0.0f;
				}

				// Round to closest note and compute error
				int closestNote = temperament.roundToNote(smoothedCents);
				float centsOffset = temperament.centsOffset;
				float noteFreq = temperament.semitoneFreq(closestNote, centsOffset);

				if (i == 0) {
					// Snapping the fundamental to its note makes its own error 0. Setting
					// pitchValue below makes later harmonics (derived from pitchValue) relative to
					// the snapped note.
					harmonicFreq = noteFreq;
				}

				float error2Ideal = (float) (temperament.freqToCents(noteFreq) - temperament.freqToCents(harmonicFreq));

				// Harmonics off their ideal by more than 1 cent are left out of the fit.
				if (Math.abs(error2Ideal) > 1.0) {
					continue;
				}

				if (i > 0) {
					sumViVj += error2Ideal;
					// Least-squares weight (k^2 - 1) for harmonic k. With errors of 0.6 and 0.8
					// cents on harmonics 2 and 3, the result is 1.4/(3 + 8) ≈ 0.127.
					sumVi2 += (float) ((i + 1) * (i + 1) - 1);
					n++;
				}

				if (settings.inharmonic) {
					harmonicNotes[i] = temperament.noteIndexFor(harmonicFreq);
					if (i == 0) {
						harmonicCents[0] = centsOffset;
						basePitch = centsOffset;
					} else {
						harmonicCents[i] = error2Ideal + basePitch;
					}
				} else {
					harmonicCents[i] = centsOffset;
					harmonicNotes[i] = closestNote;
				}
				harmonicFreqs[i] = noteFreq;

				if (i == 0) {
					pitchValue = noteFreq;
				}
			}
			else {
				harmonicPeaks[i] = (int) noiseFloor;
			}
		}

        // Returns 0 when the pitch is valid but no harmonic qualified, and -999 when the pitch is
        // not positive.
        float stretchingFactor = 0.0f;

		if (pitchValue > 0) {
			if (n > 0) {
				return sumViVj / sumVi2;
			}
		} else {
			stretchingFactor = -999.0f;
		}

		return stretchingFactor;
	}
	
    private static float weightingGain(float frequency, int scale) 
    {										// Compute the frequency-weighting gain factor for a given frequency and weighting curve
        double f = frequency*frequency;		// Frequency squared
        double dGain = 1.0;				  	// Gain factor to return

        if (scale==1) 
        {	// A weighting
            // Unnormalised A/B/C weighting magnitudes built from squared corner frequencies, e.g.
            // 424.36 = 20.6^2. Callers divide by the 1 kHz gain.
            dGain = 2.21533456E16 * f * f / ((f + 424.3600158691406) * (f + 1.4884E08) * Math.pow(11599.2890625 + f, 0.5)
                    * Math.pow(544496.4375 + f, 0.5));
        }
        if (scale==2) 
        {	// B weighting
            dGain = 1.815848E12 * f * frequency / ((f + 424.3600158691406) * (f + 1.4884E08) * Math.pow(25122.25 + f, 0.5));
        }
        if (scale==3) 
        {	// C weighting
            dGain = f * 1.4884E08 / ((424.3600158691406 + f) * (f + 1.4884E08));
        }
        return (float) dGain;
    }

	// Reset peak values to "invalid"
	public final void reset() {
		int i;
		for (i = 1; i <= fftSize / 2; i++) {
			spectrum[i] = -99;
		}
		peakDb = -99;
		peakBin = 0;
	}

	public final void applyBandpass(float pitchHz, int lowHz, int highHz, int loc, short[] snSample, short[] snFiltered) {

		int minLPBin;
		int maxLPBin;

		// Both bounds are divided by binWidth, so they are taken in Hz. If either is not positive,
		// minBin..maxBin is used instead.
		if (lowHz > 0 && highHz > 0) {
			minLPBin = (int) (lowHz / binWidth);
			maxLPBin = (int) (highHz / binWidth);
		} else {
			minLPBin = minBin;
			maxLPBin = maxBin;
		}

		int N2 = fftSize / 2; // polar size for unsigned complex data
		int i, j;

		float[] srcBuffer, dstBuffer;
		// Only loc == fftSize transforms snSample and caches the spectrum. Any other loc ignores
		// snSample and filters the spectrum cached by the last such call.
		if (loc == fftSize) {
			// Transform the supplied sample buffer
			for (i = 0; i < fftSize; i++) {
				scratchBuffer[i + 1] = snSample[i];
			}
			this.fft.complexTransform(N2, scratchBuffer, 1);
			this.fft.realForward(N2, this.scratchBuffer);
			srcBuffer = this.scratchBuffer;
			dstBuffer = this.spectrumBuffer;
		} else {
			srcBuffer = this.spectrumBuffer;
			dstBuffer = this.scratchBuffer;
		}

        // Either way, scratchBuffer ends up as the working copy and spectrumBuffer keeps the
        // unfiltered spectrum.
        System.arraycopy(srcBuffer, 0, dstBuffer, 0, (fftSize + 1));

		// Attenuate the harmonics of the last known pitch
		if (lastPitchBin > 0) {
			// Band 0's level above the noise floor, limited to maxGainDb, turned into a gain. 20
			// dB gives 0.1.
			float x = (float) (1.0 / Math.pow(10.0,
					Math.min(maxGainDb, bandLevels[0] - noiseFloor) / 20.0));
			int subBands = bandCount;
			int harmWidth = (int) (10.0f / binWidth);

			for (int band = 0; band < subBands; band++) {
				if (bandLevels[band] > noiseFloor) {
					float z = Math.min((1.0f - x) / subBands * band + x,
							(float) (1.0 / Math.pow(10.0,
									Math.min(maxGainDb, bandLevels[band] - noiseFloor) / 20.0)));
					int harmBin = (int) Math.floor(lastPitchBin * (band + 1) / binWidth + 0.5) + 1;
					for (i = -harmWidth; i <= harmWidth; i++) {
						// Interleaved index of the real part. The imaginary part follows at idx +
						// 1.
						int idx = harmBin * 2 - 1 + i * 2;
						if (idx < maxLPBin) {
							// Gain ramps linearly from z at the harmonic centre back towards 1 at
							// harmWidth + 1 bins away.
							float amt = z + (1.0f - z) / (harmWidth + 1) * Math.abs(i);
							this.scratchBuffer[idx] *= amt;
							this.scratchBuffer[idx + 1] *= amt;
						}
					}
				}
			}
		}

		int lowBin = (int) (pitchHz * 1.5 / binWidth);
		int highBin = (int) (pitchHz * 6 / binWidth);

		int attLowBin = (int) (pitchHz / binWidth);

		int attenuationStart = (int) Math.min(minLPBin * 1.2, attLowBin);
		int attenuationDrop = (int) Math.max(maxLPBin * 0.7, attLowBin);

		// With fixed bounds the gain rises from 0 at minLPBin to 1 at the centre bin, then stays 1
		// up to maxLPBin. For example, 220 Hz with bounds 165..275 Hz and 10.77 Hz bins gives bins
		// 15..19 at 0..0.8, 1 for bins 20..25, and 0 elsewhere.
		if (lowHz > 0 && highHz > 0) {
			// Pass just what is between provided band limits
			highBin = maxLPBin + 1;
			attenuationStart = attLowBin;
			attenuationDrop = maxLPBin;
			lowBin = highBin;
		}

		// Compute size of plateau so we can make a nice, smooth slope.
		int plateauSize = highBin - lowBin + 1;

		float rmsDiff = peakDb - noiseFloor;
		// Gain that would pull the peak down to the noise floor. A peak 40 dB above it gives 0.01.
		float lo = (float) (1.0 / Math.pow(10.0, rmsDiff / 20.0));

		// Clears the first complex pair. The loop below starts at bin 2.
		this.scratchBuffer[2] = 0.0f;
		this.scratchBuffer[1] = 0.0f;

		float lowBin2LowBin = 1.0f / (attenuationStart - minLPBin);
		float highBin2HighBin = 1.0f / (maxLPBin - attenuationDrop);
		float sizePlateau = 1.0f / plateauSize;
		// The most recently set gain value
		float prevGain = 1.0f;

		for (i = 2; i <= N2; i++) {
			float gain;
			if (i >= minLPBin && i <= maxLPBin) {
				if (i < attenuationStart) {
					// Rising slope at the low band edge
					gain = (i - minLPBin) * lowBin2LowBin;
				} else if (i < attLowBin) {
					gain = 1.0f;
				} else if (i > attenuationDrop) {
					// Falling slope at the high band edge
					gain = prevGain - (i - attenuationDrop) * highBin2HighBin * prevGain;
				} else {
					if (i < lowBin) {
						gain = 1.0f;
					} else if (i <= highBin) {
						gain = (float) (1.0 - (i - lowBin) * sizePlateau * (1.0 - lo));
					} else {
						gain = lo;
					}
					prevGain = gain;
				}
			} else {
				gain = 0;
			}

			// The real and imaginary parts get the same gain, so the phase is kept.
			scratchBuffer[((i * 2) - 1)] *= gain;
			scratchBuffer[((i * 2))] *= gain;
		}

		// Perform inverse FFT
		this.fft.realInverse(N2, this.scratchBuffer);

		this.fft.complexTransform(N2, this.scratchBuffer, -1);
		for (j = 0; j < fftSize; j++) {
			// Rounded to the nearest integer. Through the int conversion, values beyond the short
			// range wrap instead of clipping.
			snFiltered[j] = (short) Math.floor(this.scratchBuffer[j + 1] + 0.5);
		}
	}

	public final void computeSpectrum(short samples[]) {
		int i, j;
		// samples must hold at least fftSize samples.
		for (i = 0; i < fftSize; i++) {
			short sample = samples[i];
			if (useHannWindow == false) {
				this.spectrum[i + 1] = sample;
			} else {
				this.spectrum[i + 1] = sample * this.hannWindow[i];
			}
		}
		this.fft.complexTransform(fftSize / 2, this.spectrum, 1);
		this.fft.realForward(fftSize / 2, this.spectrum);
		peakDb = noiseFloor;
		peakBin = 0;
		// Writes dB into spectrum[i] while reading the pair at j = 2i - 1. i never passes j, so no
		// unread value is overwritten. Entries above fftSize/2 keep raw transform data.
		for (i = 1, j = 1; i <= fftSize / 2; i++, j += 2) {
			float p;
			if (i > maxBin) {
				p = noiseFloor;
			} else {
				float re = this.spectrum[j];
				float im = this.spectrum[j + 1];
				p = re * re + im * im;

				// Apply frequency weighting, as requested
				if (weightingMode > 0) {
					p = p * weightCurve[i];
				}

				if (p < powerFloor) {
					p = noiseFloor;
				} else {
					// Levels are relative to full scale through dbOffset. The peak search below
					// ignores bins below minBin.
					p = (float) (10 * Math.log10(p) - dbOffset);
				}
				if (i >= minBin) {
					if (p > peakDb) {
						peakDb = p;
						peakBin = i;
					}
				}
			}
			this.spectrum[i] = p;
		}
	}

	/**
	 * Returns -1 when nothing rises above the noise floor, no periodic peak is found, or the
	 * result falls outside minFreq..maxFreq.
	 */
	public final float estimateFundamental() {
		int i, j;
		int N2;
		float periodFreq;
		// Compute fundamental frequency for this block from the cepstrum
		if (peakDb <= noiseFloor) {
			return -1;
		}
		// Disables the harmonic attenuation in applyBandpass until lastPitchBin is set again.
		lastPitchBin = -1;

		N2 = fftSize / 2;

		this.scratchBuffer[2] = 0.0f;
		this.scratchBuffer[1] = 0.0f;

		for (i = 2, j = 3; i <= N2; i++, j += 2) {
			if (i < minBin || i > maxBin) {
				this.scratchBuffer[j] = 0;
			} else {
				// dB above the floor with zero imaginary part. Its inverse transform gives a lag
				// sequence whose peaks sit at the period in samples.
				this.scratchBuffer[j] = (spectrum[i] - noiseFloor);
				if (this.scratchBuffer[j] < 0) {
					this.scratchBuffer[j] = 0;
				}
			}
			this.scratchBuffer[j + 1] = 0;
		}
		this.fft.realInverse(N2, this.scratchBuffer);
		this.fft.complexTransform(N2, this.scratchBuffer, -1);

		// Copy raw autocorrelation data
		for (j = 0; j < fftSize; j++) {
			// Truncated to short, so lags with values below 1 read as 0.
			this.autocorrBuffer[j] = (short) this.scratchBuffer[j + 1];
		}

		// Only the first quarter of the lags is searched.
		this.peakDetector.detect(false, this.autocorrBuffer, fftSize / 4, this.peakIndices);
		int peakCount = this.peakDetector.peakCount;
		int mainPeak = this.peakDetector.peakIndex;
		if (peakCount <= 0 || (this.autocorrBuffer[mainPeak] <= 1)) {
			// Can't contain a periodic signal - must be all white noise
			return -1;
		}
		// We search for peaks exceeding 80% of primary peak in size
		int limit = (int) (0.80f * this.autocorrBuffer[mainPeak]);
		int found = 0;
		short lastPeak = 0;
		short firstPeak = -1;
		// Later peaks must land within 1 lag of lastPeak + firstPeak. For example, after peaks at
		// 100 and 200 the next must be at 299..301.
		for (j = 0; j < peakCount; j++) {
			short peak = this.peakIndices[j];
			if (this.autocorrBuffer[peak] >= limit) {
				boolean accept;
				if (found == 0) {
					// First peak must divide the primary peak position (almost) evenly
					float multiple = (float) mainPeak / peak;
					// Accepted if the ratio is within 10% of a whole multiple, or the absolute
					// miss is at most half that multiple (rounded up).
					i = (int) Math.floor(multiple + 0.5);
					if (i != 0) {
						int j2 = i / 2 + i % 2;
						if (!(Math.abs((i - multiple) / i) < 0.1f)
								&& Math.abs(peak * i - mainPeak) > j2) {
							i = -1;
						}
					} else {
						i = -1;
					}
					accept = i > 0;
				} else {
					// Following peaks must continue the spacing of the first one
					accept = Math.abs(peak - (lastPeak + firstPeak)) <= 1;
				}
				if (accept) {
					if (++found == 1) {
						firstPeak = peak;
					}
					lastPeak = peak;
				}
			}
			// Stops once a gap larger than the first spacing appears, or the search has passed the
			// primary peak and a minimum lag scaled to the sample rate.
			if (found > 0 && peak > lastPeak + firstPeak
					|| peak >= mainPeak && peak > this.sampleRate / 11025.0f * 20.0f) {
				break;
			}
		}
		// The sample rate divided by the average spacing. Peaks at 100, 200 and 300 at 44100 S/s
		// give 44100/100 = 441 Hz.
		if (found > 0) {
			// Period is the average distance between the found peaks
			periodFreq = this.sampleRate / ((float) lastPeak / found);
		} else {
			periodFreq = -1;
		}
		float peakFreq = peakBin * binWidth;
		// Very short periods (a quarter of the sample rate or more) below the spectral peak are
		// replaced by the peak frequency.
		if (periodFreq >= 0.25 * this.sampleRate
				&& periodFreq < peakFreq) {
			periodFreq = peakFreq;
		}
		if (periodFreq < this.minFreq) {
			// This was too low to be believable as a fundamental
			periodFreq = -1;
		} else {
			if (periodFreq > this.maxFreq) {
				periodFreq = -1;
			} else {
				if (Math.abs(periodFreq - lastPitchBin) <= 3.0f) {
					periodFreq = -1;
				}
			}
		}
		return periodFreq;
	}
	
	/**
	 * Picks the strongest spectral peak and relates the other peaks to it as small-number ratios.
	 */
	public final float findHarmonicPeaks() {
		final int PEAK_ARRAY = 12;
		if (peakDb <= noiseFloor) {
			return -1;
		}
		int maxPeakBin = 0;
		int i;
		float max;
		int numPeaks = 0;
		int[] peakDB = new int[PEAK_ARRAY];
		// This local array hides the field of the same name, so the field is not changed here.
		int[] peakBin = new int[PEAK_ARRAY];
		max = noiseFloor;
		// Lowers the field peakDb to the floor, so estimateFundamental returns -1 until
		// computeSpectrum runs again.
		peakDb = max;
		for (i = minBin + 1; i < maxBin; i++) {
			if (spectrum[i] > max) {
				max = this.spectrum[i];
				maxPeakBin = i;
			}
		}
		// A maximum at or next to the lowest searched bins is rejected.
		if (maxPeakBin < minBin + 2) {
			fundamentalFreq = -1;
			return -1;
		}

		// Peaks count only between a sixth of the main peak (minus 2 bins) and 2.1 times it. For
		// example, a main peak at bin 60 gives bins 8..126.
		int lowBin = (int) (maxPeakBin / 6.0 - 2);
		int highBin = (int) (maxPeakBin * 2.1);

		// Peaks more than 30 dB under the maximum are ignored, and the cutoff never goes below the
		// floor.
		float cutoffDB = max - 30;

		if (cutoffDB < noiseFloor) {
			cutoffDB = noiseFloor;
		}

		int lastDB = (int) this.spectrum[minBin];
		int currentDB;
		float percentTolerance = 0.025f;
		int formBin;
		int count = 0;
		int dir = 0;
		for (i = minBin + 1; i < maxBin; i++) {
			currentDB = (int) Math.floor(this.spectrum[i] + 0.5);
			int diff = currentDB - lastDB;
			if (diff == 0) {
				count++;
			} else {
				if (dir > 0 && diff < 0) {
					// A flat top of equal rounded dB values is located at its middle.
					formBin = i - 1 - count / 2;
					if (formBin > lowBin && formBin < highBin && lastDB > cutoffDB) {

						// Keep the peaks sorted by level, highest first
						int v = 0;
						// Inserts the peak sorted by level, highest first. When all 12 slots are
						// full the weakest is dropped, and a peak weaker than all 12 is discarded.
						while (v < numPeaks && lastDB <= peakDB[v]) {
							v++;
						}
						if (v < PEAK_ARRAY) {
							for (int k = numPeaks; k > v; k--) {
								if (k < PEAK_ARRAY) {
									peakDB[k] = peakDB[k - 1];
									peakBin[k] = peakBin[k - 1];
								}
							}
							peakDB[v] = lastDB;
							peakBin[v] = formBin;
							if (numPeaks < PEAK_ARRAY) {
								numPeaks++;
							}
						}
					}
				}

				if (diff < 0) {
					dir = -1;
				} else {
					dir = 1;
				}
				count = 0;
			}
			lastDB = currentDB;
		}

		if (numPeaks == 0) {
			fundamentalFreq = -1;
			return -1;
		}
		int compared = 0;
		for (i = 0; i < numPeaks; i++) {
			if (i > 0) {
				int bin = peakBin[i];
				int baseBin = peakBin[0];
				Boolean done = false;
				// Overwritten for each peak, so afterwards these fields describe only the last
				// peak compared.
				harmonicDenominator = -1;
				harmonicNumerator = -1;
				float hi, lo;
				// The ratio is always taken as at least 1. It is swapped back below, so base 100
				// with bin 50 gives 1/2, and bin 150 gives 3/2.
				if (bin > baseBin) {
					hi = bin;
					lo = baseBin;
				} else {
					hi = baseBin;
					lo = bin;
				}
				float ratio = hi / lo;
				int nearest = (int) Math.floor(ratio + 0.5);
				int bestNum = 0;
				int bestDen = 0;
				float error = 9999.0f;
				int startDen = 1;
				// Test ratios num/den against only the first 12 harmonics
				for (int num = 1; num <= 12 && !done; num++) {
					// Denominators 1..3 and numerators up to 12. The search moves on to the next
					// numerator once the target drops below the measured ratio.
					for (int den = startDen; den <= num && den <= 3; den++) {
						float target = (float) num / den;
						// raw error = target - actual
						float newError = Math.abs(ratio - target);
						if (newError < error - 0.0001 && newError / nearest < percentTolerance) {
							bestDen = den;
							error = newError;
							bestNum = num;
						}
						if (ratio > target) {
							startDen = den;
							break;
						}
					}
				}
				// Accepted within 2.5% of the nearest whole ratio.
				if (error / nearest < percentTolerance) {
					if (bin > baseBin) {
						harmonicNumerator = bestNum;
						harmonicDenominator = bestDen;
					} else {
						harmonicNumerator = bestDen;
						harmonicDenominator = bestNum;
					}
				}
				compared++;
			}
		}
		float fundamental = compared <= 0 && numPeaks != 1 ? -1.0f : peakBin[0] * binWidth;
		// Always the strongest peak's frequency, whatever the ratio results.
		fundamentalFreq = peakBin[0] * binWidth;
		return fundamental;
	}
	
}
