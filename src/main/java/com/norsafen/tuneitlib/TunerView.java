/*
 * A custom Android view for an instrument tuner. It lays out up to six panels: a needle meter,
 * harmonics, a piano keyboard, a string dial, a spectrum and a waveform, and draws each panel's
 * bitmap. Touches on the keyboard or dial go through selectNote, which posts message 16 to the
 * handler instead of sounding a tone itself; start() then builds an AudioTrack if needed and runs
 * a PlayTask, and stop() ends the tone or steps a note sequence. setHandler must come before
 * setup, because setup hands the handler to the new WavePlayer and sizes panels from the
 * dimensions onSizeChanged records. After a size change, layoutPending blocks drawing and touches
 * until setup runs again.
 */
package com.norsafen.tuneitlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TunerView extends View {
    /**
     * Set when a release arrives while a note is chosen but not yet playing; start() checks it and
     * stops instead of sounding the tone.
     */
    Boolean        pendingStop;
    public WavePlayer wavePlayer;
    Handler        handler;
    public Boolean ready;
    int   keyboardTop, dialTop, freqTop, graphLeft;
    int   pointerX1, pointerX2, pointerY1, pointerY2;
    public int viewHeight;
    public int viewWidth;
    /**
     * Layout table of 16 layouts by 6 panels, indexed [layout][panel]; a negative width marks a
     * panel that is absent from that layout.
     */
    BoundsBox     cells[][];
    /**
     * Row of cells chosen by setup; onDraw reads it, and so does every size lookup.
     */
    int   layoutIndex;
    private TunerMeter    needle;
    private KeyboardView  keyboard;
    public TunerRenderer  dial;
	public WaveformView   graph;
	public SpectrogramRenderer freqView;
	public HarmonicsView  harmonics;
    TunerSettings settings;
    PitchDetector2 detector;
    TuningTable   tuningTable;
    Temperament   pitchTable;
    NoteSequence  sequence;
	/**
	 * lastNote is the string or note last drawn on the dial by handleTouch, so the dial is redrawn
	 * only when it changes.
	 */
	int lastNote, currentNote, touchIndex, scaleIndex;
	/**
	 * In slot mode, slots records held notes and playback ends only once every slot is free; setup
	 * turns it off.
	 */
	Boolean slotMode;
    public int selectedIndex;
	int pendingNote, touchSlot, touchCount;
    float pitchScale;
	Boolean playing, holdFlag, needsStep;
	Boolean stepping = false, useKeyboard = false;
	/**
	 * One entry per note index 0..119; -1 means the note is not held.
	 */
	int[] slots = new int[120];
    /**
     * True from a size change until setup rebuilds the panels for the new size; onDraw and
     * onTouchEvent do nothing while it is set.
     */
    public Boolean layoutPending = false;
	Boolean showNeedle = false, showSpectrum = false, showWave = false;
	Boolean showHarmonics = false, showDial = false, lockedMode = false, enableSix = false;
    /**
     * Start positions of the first finger (downX, downY) and of the second finger (pinchStartX,
     * pinchStartY), taken at press time and compared with the release positions.
     */
    int downX = 0, downY = 0, pinchStartX = -1, pinchStartY = 0;
    /**
     * Gesture states are 0 idle, 1 down and 2 released; both must reach 2 before a pinch is
     * evaluated.
     */
    int pointerId1 = -1, pointerId2 = -1, gesture1State = 0, gesture2State = 0;
    /**
     * Chooses message 11 over 10 in onSizeChanged; setHandler resets it to false.
     */
    boolean   sizeKnown = false;

    /**
     * Posted by scheduleStep(24) to move a playing sequence on after its step delay.
     */
    private Runnable stepRunnable = new ViewRefreshTask(this);

    /**
     * Posted by scheduleStep(25) to repeat the reference tone at the refContInt rate.
     */
    private Runnable repeatRunnable = new ViewUpdateTask(this);

    public TunerView(Context context) {
        super(context);
    }

    public TunerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A negative note is a release (noteSel 99) and any other value is a press (noteSel 0). With
     * refContInt above zero, presses toggle the tone and releases are ignored. With refContInt
     * zero, a press starts the tone and its release stops it.
     */
    private void selectNote(int note) {
        int noteSel = note < 0 ? 99 : 0;
        int contInt = settings.refContInt;

        // released before playback has started: stop as soon as it starts
        if (noteSel == 99 && currentNote >= 0 && !playing) {
            pendingStop = true;
            return;
        }

        pendingStop = false;

        // Continuous mode: releases never stop the tone; the next press does.
        if (noteSel == 99 && contInt > 0)
            return;

        // Non-continuous mode: a second press while a tone sounds is ignored until the release.
        if (noteSel == 0 && contInt == 0 && playing)
            return;

        if (noteSel == 99 && contInt == 0 && !playing)
            return;

        if (slotMode && noteSel == 99 && !playing)
            return;

        if (lockedMode)
            return;

		if (stepping)
            return;

		// In slot mode, a press on a note that already holds a slot is ignored.
		if (slotMode) {
			if (noteSel == 0 && slots[note] >= 0)
				return;
		}
		else {
		   // A note has been requested but start() has not yet run; this waits for it instead of
		   // requesting another.
		   if (currentNote >= 0 && !playing)
			   return;

		   if (currentNote < 0 && playing)
			   return;
		}

		// The stop path: any release while playing, or a second press in continuous mode. For
		// example, with refContInt 60 the first press starts the tone and the next press arrives
		// here.
		if (playing && (noteSel == 99 || (noteSel == 0 && contInt > 0))) {
			if (slotMode) {
				slots[note] = -1;
				int i;
				// Scans for any slot still held; if none is found in all 120, playback ends.
				for (i = 0; i < 120 && slots[i] < 0; i++) {}
				if (i >= 120)
					playing = false;
			}
			else
				wavePlayer.cancelPlayback(false);

			clearIndicator(currentNote);

            // Resets the needle with -1 values; its boolean result decides whether the view must
            // redraw.
            if (!lockedMode && needle.updateDisplay(-1f, -1f, -1, 0, false))
                invalidate();

			currentNote = -1;
            // In slot mode, ready stays false if it was already false.
            if (slotMode && !ready)
                return;
            ready = true;
			return;
		}

		// Only records the note and asks the handler, through message 16, to begin; the tone
		// itself starts later in start().
		currentNote = note;
        needsStep   = true;
		postMessage(16, 1);
		return;
	}

	/**
	 * Sends a new Message carrying what and arg1 to the handler, so setHandler must have been
	 * called first.
	 */
	private void postMessage(int what, int data) {
		Message message = new Message();
		message.what    = what;
		message.arg1    = data;
		message.arg2    = 0;
		handler.sendMessage(message);
		return;
	}

	/**
	 * Code 24 schedules the next sequence step and 25 the next reference repeat; 22 and any other
	 * code schedule nothing.
	 */
	private void scheduleStep(int interval, long delay) {
		switch (interval) {
		case 22:
			break;
  		case 24:
		    handler.postDelayed(stepRunnable, delay);
			break;
  		case 25:
 			handler.postDelayed(repeatRunnable, delay);
 		    break;
        }
		return;
	}

	/**
	 * Clears the highlight on both the keyboard and the dial, whichever are shown, then requests a
	 * redraw.
	 */
	private void clearIndicator(int note) {
		if (useKeyboard)
			keyboard.setSelected(note, 'C');
		if (showDial)
			dial.drawStrings(-1, 0);
		this.invalidate();
	}

	/**
	 * Highlights currentNote on the dial and the given note on the keyboard.
	 */
	private void showIndicator(int note) {
		if (useKeyboard)
			keyboard.setSelected(note, 'P');
		if (showDial)
			dial.drawStrings(currentNote, 2);
		this.invalidate();
	}

	/**
	 * Chooses the tone frequency, updates the needle, makes sure an AudioTrack exists, then starts
	 * or refuses playback. It always returns 0.
	 */
	private int startTone() {
		float frequency;
        int midiIndex;

        if (!showDial) {
        	// note index relative to A
			midiIndex = (stepping || useKeyboard) ? currentNote : 0;
			// For example, currentNote 9 becomes index 0, which semitoneFreq then turns into the
			// reference pitch at zero cents.
			midiIndex -= 9;
			frequency  = pitchTable.semitoneFreq(midiIndex, 0.0F);

            if (!lockedMode && !showDial && needle.updateDisplay(frequency, 0.0F, midiIndex + settings.instrumentKeyIndex, 0, false))
                invalidate();
        }
        else {
        	// tuning dial: frequency of the selected string
        	frequency   = pitchTable.freqs[currentNote];
        	// flag becomes 1 when the string's expected table note, shifted by 9, differs from the
        	// note nearest its frequency.
        	midiIndex   = pitchTable.noteIndexFor(frequency);
			int flag = tuningTable.noteMidiTable[currentNote] - 9 != midiIndex ? 1 : 0;
			if (needle.updateDisplay(frequency, 0.0F, midiIndex + settings.instrumentKeyIndex, flag, false))
				invalidate();
		}

        // Play the tone on a background task
        wavePlayer.pitchScale  = frequency;
        wavePlayer.detuneCents = 0;

        // The track is built once and reused by later calls. Here cancelled means audio is usable:
        // it is set true first and cleared again if no rate or track works.
        if (wavePlayer.track == null) {
        	wavePlayer.cancelled = true;
        	int[] sampleRates = {11025, 16000, 22050, 44100};
			int minSize = 0;

			// Takes the first rate in the list whose minimum buffer size the platform reports as
			// positive.
			for (int sampleRate : sampleRates) {
				int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if (size > 0) {
					minSize = size;
					wavePlayer.sampleRate = sampleRate;
					break;
				}
			}

        	wavePlayer.writtenFrames = minSize;

			if (wavePlayer.writtenFrames > 0) {
				// Integer division rounds the rate ratio down. 11025 and 16000 give 1024 samples,
				// 22050 gives 2048 and 44100 gives 4096.
				wavePlayer.bufferSize = (wavePlayer.sampleRate / 11025) * 1024;

				// The AudioTrack buffer, in bytes, is raised to at least four times bufferSize. At
				// 44100 Hz that is 16384 bytes, enough for two blocks of 16-bit samples.
				if (wavePlayer.writtenFrames < (wavePlayer.bufferSize * 2) * 2)
					wavePlayer.writtenFrames = (wavePlayer.bufferSize * 2) * 2;

				try {
					wavePlayer.track = new AudioTrack(AudioManager.STREAM_MUSIC, wavePlayer.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, wavePlayer.writtenFrames, AudioTrack.MODE_STREAM);
				} catch (Exception e) {
					Log.d("norsafen", "WavePlay.SoundOn Audiotrack error ");
					wavePlayer.track = null;
					wavePlayer.cancelled = false;
				}

				 // The sample block is allocated even when track creation failed.
				 wavePlayer.buffer = new short[wavePlayer.bufferSize];
			} 
			else
				wavePlayer.cancelled = false;
        }

        // A fresh PlayTask is made for each tone. On API 11 and later it runs on the thread-pool
        // executor, so it does not wait behind other AsyncTasks in the serial queue.
        if (wavePlayer.cancelled) {
        	wavePlayer.task  = new PlayTask(wavePlayer);
            
        	if (Build.VERSION.SDK_INT >= 11)
        		wavePlayer.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        	else
        		wavePlayer.task.execute();
        }
        else
        	wavePlayer.sendStopMessage();

        // sequences will show note when starting
        if (!lockedMode || sequence.displayMode() == 1)
        	showIndicator(currentNote);
        invalidate();
        return 0;
    }

	/**
	 * Runs once a note has been requested. It honours a release that came first, then sounds the
	 * tone and marks it as playing.
	 */
	public final void start() {
        needsStep  = true;
		ready      = true;

		if (pendingStop) {
			stop();
			return;
		}

		startTone();
		playing    = true;

		// Repeats every 60000 / refContInt ms; for example, refContInt 120 gives 500 ms. The check
		// for a positive value also keeps the division from reaching zero.
		if (settings.refContInt > 0 && settings.spareFlag)
			scheduleStep(25, 60000L / settings.refContInt);
		return;
	}

	public final void setHandler(Handler handler1) {
        handler = handler1;
        sizeKnown = false;
    }
    
    /**
     * Stores the display flags and resets all note and gesture state. It then picks a layout for
     * the enabled panels and builds each panel at its pixel size. Panel sizes come from viewWidth
     * and viewHeight, so this must run after onSizeChanged has measured the view.
     */
    public final void setup(
        TunerSettings settings1, PitchDetector2 detector, Temperament temperament,
        int scaleIndexArg, float pitchScaleArg, int selectedIndexArg,
        Boolean needleFlag, Boolean harmonicsFlag, Boolean spectrumFlag, Boolean waveFlag, Boolean dialFlag,
        Boolean lockedFlag, Boolean holdFlagArg, Boolean flagSix, TuningTable tuningTable) {

        int    i, j;
        
        settings  = settings1;
        showNeedle = needleFlag;
        showHarmonics = harmonicsFlag;
        showSpectrum = spectrumFlag;
        showWave = waveFlag;
        showDial = dialFlag;
        lockedMode = lockedFlag;
        enableSix = flagSix;
		this.detector = detector;
		pitchTable   = temperament;
        scaleIndex  = scaleIndexArg;
		pitchScale  = pitchScaleArg;
		selectedIndex = selectedIndexArg;
		holdFlag = holdFlagArg;
		touchCount = 0;

		// if no strings are on then use piano keyboard

		useKeyboard = !showDial && !showSpectrum && !showHarmonics && !showWave;
		stepping = playing = false;
        needsStep = true;
		currentNote = -1;

		// Frees all 120 slots so no note counts as held.
		for (i = 0;  i < 120;  i++)
			slots[i] = -1;
        ready = false;

		lastNote     = -1;
		pendingNote  = -1;
		touchSlot    = -1;
		slotMode     = false;
		pendingStop  = false;

        // Replaces the WavePlayer that onSizeChanged drops; it receives the current handler, so
        // setHandler must come first.
        wavePlayer = new WavePlayer(settings.refVolume, pitchScale, (float) temperament.referenceHz, temperament, handler);

		this.tuningTable = tuningTable;
		cells      = new BoundsBox[16][6];
        // Every cell starts with width -1, so any panel not set below is absent from that layout.
        for (i = 0;  i < 16;  i++)
            for (j = 0;  j < 6;  j++)
                cells[i][j] = new BoundsBox(this, -1.0, 0.0, 0.0, 0.0);

		// Layouts: per panel the width, height, left and top as fractions of the view;
		// panels: 0 needle, 1 harmonics, 2 keyboard, 3 dial, 4 freqView, 5 graph
		cells[0][0]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.0);
		// Layout 0 is needle over keyboard, half the height each; it is also the fallback layout.
		cells[0][2]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.5);
		cells[1][0]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.0);
		cells[1][4]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.5);
		cells[2][0]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.0);
		cells[2][5]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.5);
		cells[3][0]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.0);
		cells[3][4]  = new BoundsBox(this, 0.7, 0.5, 0.0, 0.5);
		cells[3][5]  = new BoundsBox(this, 0.3, 0.5, 0.7, 0.5);
		cells[4][0]  = new BoundsBox(this, 1.0, 0.6, 0.0, 0.0);
		cells[4][3]  = new BoundsBox(this, 1.0, 0.4, 0.0, 0.6);
		cells[5][0]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.0);
		cells[5][3]  = new BoundsBox(this, 1.0, 0.3, 0.0, 0.2);
		cells[5][4]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.5);
		cells[6][0]  = new BoundsBox(this, 1.0, 0.3, 0.0, 0.0);
		cells[6][3]  = new BoundsBox(this, 1.0, 0.4, 0.0, 0.3);
		cells[6][5]  = new BoundsBox(this, 1.0, 0.3, 0.0, 0.7);
		cells[7][0]  = new BoundsBox(this, 1.0, 0.25, 0.0, 0.0);
		cells[7][3]  = new BoundsBox(this, 1.0, 0.25, 0.0, 0.25);
		cells[7][4]  = new BoundsBox(this, 0.7, 0.5, 0.0, 0.5);
		cells[7][5]  = new BoundsBox(this, 0.3, 0.5, 0.7, 0.5);
		cells[8][0]  = new BoundsBox(this, 1.0, 0.3, 0.0, 0.0);
		cells[8][1]  = new BoundsBox(this, 1.0, 0.7, 0.0, 0.3);
		cells[9][0]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.0);
		cells[9][1]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.2);
		cells[9][4]  = new BoundsBox(this, 1.0, 0.3, 0.0, 0.7);
		cells[10][0]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.0);
		cells[10][1]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.2);
		cells[10][5]  = new BoundsBox(this, 1.0, 0.3, 0.0, 0.7);
		cells[11][0]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.0);
		cells[11][1]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.2);
		cells[11][4]  = new BoundsBox(this, 0.7, 0.3, 0.0, 0.7);
		cells[11][5]  = new BoundsBox(this, 0.3, 0.3, 0.7, 0.7);
		cells[12][0]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.0);
		cells[12][3]  = new BoundsBox(this, 1.0, 0.3, 0.0, 0.2);
		cells[12][1]  = new BoundsBox(this, 1.0, 0.5, 0.0, 0.5);
		cells[13][0]  = new BoundsBox(this, 1.0, 0.15, 0.0, 0.0);
		cells[13][3]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.15);
		cells[13][1]  = new BoundsBox(this, 1.0, 0.4, 0.0, 0.35);
		cells[13][4]  = new BoundsBox(this, 1.0, 0.25, 0.0, 0.75);
		cells[14][0]  = new BoundsBox(this, 1.0, 0.15, 0.0, 0.0);
		cells[14][3]  = new BoundsBox(this, 1.0, 0.25, 0.0, 0.15);
		cells[14][1]  = new BoundsBox(this, 1.0, 0.4, 0.0, 0.4);
		cells[14][5]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.8);
		cells[15][0]  = new BoundsBox(this, 1.0, 0.15, 0.0, 0.0);
		cells[15][3]  = new BoundsBox(this, 1.0, 0.2, 0.0, 0.15);
		cells[15][1]  = new BoundsBox(this, 1.0, 0.4, 0.0, 0.35);
		cells[15][4]  = new BoundsBox(this, 0.7, 0.25, 0.0, 0.75);
		cells[15][5]  = new BoundsBox(this, 0.3, 0.25, 0.7, 0.75);

		float density = this.getResources().getDisplayMetrics().density;

        layoutIndex = -1;

		// Find the first layout whose panels match exactly the enabled displays
        for (i = 0;  i < 16;  i++) {
    		// The keyboard, panel 2, is not tested, so it appears only through the chosen layout.
    		// For example, needle plus dial matches layout 4: needle on the top 60 percent, dial
    		// on the bottom 40 percent.
    		if ((showNeedle && cells[i][0].width > 0.0F || !showNeedle && cells[i][0].width < 0.0F) &&
    			(showHarmonics && cells[i][1].width > 0.0F || !showHarmonics && cells[i][1].width < 0.0F) &&
    			(showDial && cells[i][3].width > 0.0F || !showDial && cells[i][3].width < 0.0F) &&
    			(showSpectrum && cells[i][4].width > 0.0F || !showSpectrum && cells[i][4].width < 0.0F) &&
    			(showWave && cells[i][5].width > 0.0F || !showWave && cells[i][5].width < 0.0F)) {
				layoutIndex = i;
				break;
			}
        }

		// Every layout includes the needle, so with the needle off nothing matches and layout 0 is
		// used.
		if (layoutIndex < 0)
			layoutIndex = 0;

		int tunerIndex, viewIndex, panelWidth, panelHeight;

		tunerIndex = layoutIndex;

		for (viewIndex = 0;  viewIndex < 6;  viewIndex++) {
			if (cells[tunerIndex][viewIndex].width <= 0.0F)
				continue;

			// Fractions are truncated to pixels. On a 1080 by 1920 view, layout 4 gives a 1080 by
			// 1152 needle and a 1080 by 768 dial.
			panelWidth  = (int)(viewWidth * cells[tunerIndex][viewIndex].width);
			panelHeight = (int)(viewHeight * cells[tunerIndex][viewIndex].height);

			switch(viewIndex) {
			case 0:
				needle = new TunerMeter(panelWidth, panelHeight, pitchTable, settings.strobeMode, settings.harmonicCount,
					settings.fineTuning, density);
				break;
			case 1:
				harmonics  = new HarmonicsView(panelWidth, panelHeight, pitchTable, settings, density);
				break;
			case 2:
				keyboard = new KeyboardView(panelWidth, panelHeight, pitchTable, settings.pianoStartOct,
					settings.pianoSize, false, density);
				break;
			case 3:
				dial = new TunerRenderer(panelWidth, panelHeight, tuningTable, pitchTable, density);
				break;
			case 4:
                // The displayed spectrum range is reset to the detector's full range each time the
                // panels are built.
                settings.displayLowFreq  = detector.minFreq;
                settings.displayHighFreq = detector.maxFreq;
			   	freqView = new SpectrogramRenderer(panelWidth, panelHeight, detector, settings, pitchTable, density);
				break;
			case 5:
				graph  = new WaveformView(panelWidth, panelHeight, detector.fftSize, settings, density);
				break;
			default:
				break;
			}
		}

		invalidate();
        // Keeps the display awake while the tuner view is set up.
        this.setKeepScreenOn(true);
        // Re-enables drawing and touch handling, which onSizeChanged suspended.
        layoutPending = false;
		return;
    }

    /**
     * Updates the keyboard, the dial and the needle for a note, string and deviation, and returns
     * the needle's redraw flag. Calls with a negative note are thinned out so the display does not
     * reset on every one.
     */
    public final boolean handleTouch(int note, int string, float cents, float offset) {
		touchIndex = string;

		// just a move: only refresh every so often
		if (note < 0 && touchCount < 15 && !lockedMode) {
			touchCount++;

			return settings.strobeMode > 0 && touchSlot >= 0 && needle.updateDisplay(-1.0F, 0.0F, -1, 0, true);
		}

		int newNote = note, midiDelta = 0, midiIndex;
        touchCount  = 0;

        if (note >= 0) {
			if (showDial) {
				// Offsets beyond ±0.4999 are clamped and treated as no note, with cents set to -1.
				if (Math.abs(offset) > 0.4999) {
					offset  = offset >= 0.0F ? 0.4999F : -0.4999F;
					note    = -1;
					newNote = -1;
					cents   = -1.0F;
				}
				else {
					// Tuning dial: selected string and its deviation from the nearest note
					newNote   = selectedIndex >= 0 ? selectedIndex : touchIndex;
					midiIndex = pitchTable.noteIndexFor(cents);
					// This tells view which string was selected
					if (tuningTable.noteMidiTable[newNote] - 9 != midiIndex)
						midiDelta = 1;
				}
			}
			else
				newNote += 9;
		}

		// Records the note before the instrument key shift; the strobe refresh above runs only
		// while this is non-negative.
		touchSlot = note;

		if (useKeyboard)
			keyboard.setSelected(newNote, 'T');

		// The dial is redrawn only when the note changes; -1 clears it.
		if (showDial && lastNote != newNote) {
			if (newNote >= 0)
				dial.drawStrings(newNote, 1);
			else
				dial.drawStrings(-1, 0);
			lastNote = newNote;
		}

		// The needle receives the note shifted by the instrument key, matching the shift in
		// startTone.
		if (note >= 0)
			note += settings.instrumentKeyIndex;

		return needle.updateDisplay(cents, offset, note, midiDelta, false);
	}

	/**
	 * Steps through sequence.buffer, using threshold as the current position. If a note is
	 * sounding, it only cancels it. If none is, it plays the next entry and schedules the step
	 * after stepDelay ms.
	 */
	final void advance() {
		// On the first step the stale dial highlight from lastNote is cleared, unless the keyboard
		// is in use.
		if (!stepping) {
			if (lastNote >= 0 && !useKeyboard)
				clearIndicator(lastNote);
			stepping = true;
		}

		if (currentNote >= 0) {
			wavePlayer.cancelPlayback(false);

	        // sequences will turn off note when stopping
			if (sequence.displayMode() == 1)
				clearIndicator(currentNote);
			return;
		}

		// For example, with threshold 2 and length 4, the step plays buffer[3]. The following step
		// reaches 4, which is past the end, so it posts message 13.
		sequence.threshold++;
		currentNote = sequence.threshold >= sequence.length  ? -1 : sequence.buffer[sequence.threshold];

		if (currentNote < 0) {
			postMessage(13, 0);
			return;
		}

		startTone();

        // sequences will show next note and step after delay
		if (sequence.displayMode() == 1)
			showIndicator(currentNote);

		scheduleStep(24, (long) sequence.stepDelay);
	}

	/**
	 * Clears the playing state. During a sequence it moves straight on to the next note; otherwise
	 * it posts message 17 to the handler.
	 */
	public final void stop() {
		playing     = false;
		currentNote = -1;

		if (stepping) {
			// currentNote is already -1, so advance plays the next sequence entry instead of only
			// cancelling.
			advance();
			stepping  = false;
			return;
		}

		postMessage(17, 0);
        ready = true;
		return;
	}

    @Override
    public void onDraw(Canvas canvas) {
        // Skips drawing while panel bitmaps may not match the new size.
        if (layoutPending)
            return;

    	Paint paint2 = new Paint();
    	
		// Fills the view black first, so gaps between panels stay black.
		canvas.drawColor(0xff000000);
		int tunerIndex = layoutIndex;
		Bitmap bitmap = null;
		
		// Panels are drawn in index order at their fractional left and top positions; absent
		// panels are skipped.
		for (int viewIndex = 0;  viewIndex < 6;  viewIndex++) {
			if (cells[tunerIndex][viewIndex].width <= 0.0F)
				continue;

			int xPos = (int)(viewWidth * cells[tunerIndex][viewIndex].left);
			int yPos = (int)(viewHeight * cells[tunerIndex][viewIndex].top);

			// Needle and harmonics share the draw after the switch, while the other panels draw
			// directly. The recorded tops and left edge drive hit testing in onTouchEvent, so
			// touches use positions from the last draw.
			switch(viewIndex) {
			case 0:
				bitmap = needle.bitmap;
				break;
			case 1:
				bitmap = harmonics.bitmap;
				break;
			case 2:
				canvas.drawBitmap(keyboard.frame, xPos, yPos, paint2);
				keyboardTop = yPos;
				continue;
			case 3:
				canvas.drawBitmap(dial.bitmap, xPos, yPos, paint2);
				dialTop = yPos;
				continue;
			case 4:
				canvas.drawBitmap(freqView.outputBitmap, xPos, yPos, paint2);
				freqTop = yPos;
				continue;
			case 5:
				canvas.drawBitmap(graph.bitmap, xPos, yPos, paint2);
				graphLeft = xPos;
				continue;
			default:
				continue;
			}

            // Only the needle and harmonics cases reach this draw; the other cases use continue.
            canvas.drawBitmap(bitmap, xPos, yPos, paint2);
		}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        super.onSizeChanged(w, h, oldw, oldh);

        Message message = new Message();
        message.what = sizeKnown ? 11 : 10;
        handler.sendMessage(message);
        layoutPending = true;
        wavePlayer = null;
        return;
    }

   /**
    * Acts on presses and releases only. A press selects a keyboard key or dial string, or marks a
    * spectrum peak. A release evaluates a one-finger drag or a two-finger pinch, then stops the
    * note.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
        int index, action, pointerId, x, y;
        float xFactor, yFactor;

        if (layoutPending)
            return true;

        action = event.getActionMasked();
        index = event.getActionIndex();
        pointerId = event.getPointerId(index);
        // Looking the pointer up again by id gives the same index as the action index.
        index = event.findPointerIndex(pointerId);
        x = (int) event.getX(index);
        y = (int) event.getY(index);

        // Moves are ignored; drags and pinches are measured only from the press and release
        // positions.
        if (action == MotionEvent.ACTION_MOVE)
            return true;

        // With only the needle or harmonics shown there is nothing to touch.
        if (!useKeyboard && !showSpectrum && !showWave && !showDial)
            return true;

        if (lockedMode)
            return true;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (useKeyboard && y > keyboardTop) {
                    // position relative to the keyboard panel
                    int x1 = x - keyboard.originX;
                    int y1 = (y - keyboardTop) - keyboard.originY;
                    int note;

                    // For example, with keyWidth 60 and x1 430, whiteKey is 7: step 0 of octave 1,
                    // with a keyOffset of 10. The note is scrollMidi + 12 + majorSteps[0].
                    if (x1 >= 0 && x1 <= keyboard.canvasWidth && y1 >= 0 && y1 <= keyboard.viewHeight) {
                        // white key under the finger
                        int whiteKey = x1 / keyboard.keyWidth;
                        int step = whiteKey % 7;
                        int octave = whiteKey / 7;
                        note = keyboard.scrollMidi + octave * 12 + keyboard.majorSteps[step];
                        int keyOffset = x1 % keyboard.keyWidth;
                        // In the black-key band, either edge of a white key can reach its
                        // neighbouring black key. accidentalShift decides whether that black key
                        // exists on that side.
                        if (y1 < keyboard.blackKeyHeight) {
                            // left edge of the white key: black key below it
                            if (keyOffset < keyboard.blackKeyWidth / 2 && keyboard.accidentalShift[step] <= 0)
                                note--;
                            // right edge of the white key: black key above it
                            if (keyOffset > keyboard.keyWidth - keyboard.blackKeyWidth / 2 && keyboard.accidentalShift[step] >= 0)
                                note++;
                        }
                    }
                    else
                        note = -1;

                    // Note 0 cannot be chosen here, and -1 marks a miss outside the keyboard.
                    if (note > 0)
                        selectNote(note);
                }

                if (showDial && y > dialTop) {
                    int y1 = y - dialTop;
                    int note = -1;

                    // Rows start at topMargin and step down by rowHeight. While a string is
                    // selected, only its row can be hit.
                    if (dial.mode != 0) {
                        dial.currentY = dial.topMargin;

                        for (int n = 0;  n < dial.stringCount;  n++, dial.currentY += dial.rowHeight) {
                            if (x >= dial.leftX && x <= dial.rightEdge && y1 >= dial.currentY && y1 <= dial.currentY + dial.rowHeight &&
                                    (dial.selectedString < 0 || dial.selectedString == n)) {
                                note = n;
                                break;
                            }
                        }
                    } else {
                        // single string diagram
                        if (dial.selectedString >= 0  && x >= dial.leftX && x <= dial.rightEdge && y1 >= dial.currentY && y1 <= dial.stripHeight)
                            note = dial.selectedString;
                    }

                    if (note >= 0)
                        selectNote(note);
                }

                // The spectrum is drawn as stacked rows, each shifted right by rowOffsets and up
                // by rowStep. The touch is matched to the first row whose bar at that column
                // reaches the touch height.
                if (showSpectrum && x < freqView.width && y > freqTop) {
                    // height above the plot bottom and x within the spectrum frame
                    int y1 = freqView.plotBottom - ((y - freqTop) - freqView.topMargin);
                    int x1 = x - freqView.leftMargin;
                    int row = 0;
                    int column = 0;
                    int rowTop;

                    // find the row whose spectrum lies above the touch
                    while (true) {
                        if (row >= freqView.rowCount) {
                            rowTop = -1;
                            break;
                        }
                        column = x1 - freqView.rowOffsets[row] - freqView.padding;
                        if (column >= 0 && column < freqView.columnCount) {
                            int height = freqView.columnHeights[freqView.columnCount * row + column];
                            rowTop = freqView.columnShifts[column] + height + freqView.rowStep * row;
                            // Zero-height bars never match, so touches over empty columns fall
                            // through to the next row.
                            if (height > 0 && y1 <= rowTop)
                                break;
                        }
                        row++;
                    }

                    // Walks the matched row's bars and records a turning point at each change of
                    // direction. A section ending in a peak marks that peak; a section ending in a
                    // valley marks its start. If the touched column is never reached, peakX is 0.
                    if (rowTop >= 0) {
                        int base = freqView.columnCount * row;
                        int start = 0;
                        int lastHeight = 0;
                        int runLength = 0;
                        int dir = 1;
                        int markerHeight = 0;
                        int peakX;
                        int col = 0;

                        // walk the row's peaks and valleys until the touched column is inside a section
                        while (true) {
                            if (col >= freqView.columnCount) {
                                peakX = 0;
                                markerHeight = 0;
                                break;
                            }
                            int height = freqView.columnHeights[base + col];
                            if (height < 0)
                                height = 0;

                            int delta = height - lastHeight;

                            if (delta == 0) {
                                if (height > 0)
                                    runLength++;
                            }
                            else {
                                char edge = ' ';
                                if (delta < 0 && dir > 0)
                                    edge = 'P';
                                if (delta > 0 && dir < 0)
                                    edge = 'V';
                                if (lastHeight == 0)
                                    edge = 'V';

                                if (edge != 'P' && edge != 'V')
                                    peakX = start;
                                else {
                                    // The turning point is the middle of a flat run. For example,
                                    // equal heights at columns 2, 3 and 4 followed by a drop at
                                    // column 5 give runLength 2 and peakX 5 - 1 - 1 = 3.
                                    peakX = col - 1 - runLength / 2;
                                    if ((height > 0 || markerHeight > 0) && column >= start && column <= peakX) {
                                        if (edge == 'P') {
                                            markerHeight = height;
                                            break;
                                        }
                                        peakX = start;
                                        break;
                                    }
                                    markerHeight = height;
                                }

                                start = peakX;
                                dir = delta;
                                runLength = 0;
                            }

                            col++;
                            lastHeight = height;
                        }

                        // frequency and note at the marker column
                        float origin = freqView.leftMargin + freqView.padding - freqView.xOffset;
                        float peak = peakX;
                        // On a log scale the marker pixel is converted to a note position, rounded
                        // to a note, and that note's frequency is shown.
                        float notePos = (origin + peak) / freqView.xScale;
                        int noteIndex = freqView.scale.roundToNote(notePos);
                        float centsOffset = freqView.scale.centsOffset;
                        float hz = freqView.scale.semitoneFreq(noteIndex, centsOffset);

                        if (freqView.settings.spFreqScaling) {
                            // On a linear scale the frequency comes from the FFT bin under the
                            // marker instead, and the note from that frequency.
                            hz = ((freqView.leftMargin + freqView.padding - freqView.xOffset + peak) / freqView.pixelsPerBin - 1.0F) * freqView.detector.binWidth;
                            float pitch = freqView.scale.noteIndexFor(hz);
                            noteIndex = freqView.scale.roundToNote(pitch);
                        }

                        String labelText = freqView.scale.noteLabel(noteIndex);
                        String hzText = "" + (int) hz;
                        // The label reads as the whole-number Hz, then " Hz ", then the note name.
                        freqView.markerLabel = hzText + " Hz " + labelText;
                        freqView.markerRow = markerHeight + freqView.columnShifts[column] + freqView.rowStep * row;
                        freqView.markerX = peakX + freqView.rowOffsets[row] + freqView.padding;
                        freqView.markerIndex = row;

                        // The marker is drawn and held only once the spectrum panel reports ready.
                        if (freqView.ready) {
                            freqView.peakHeld = true;
                            freqView.renderSpectrogram();
                        }
                    }

                    if (freqView.ready)
                        invalidate();
                }

                // Records the first finger's press for the drag and pinch checks on release.
                downX = x;
                downY = y;
                gesture1State = 1;
                pointerId1 = pointerId;

                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {

                // Releases are matched to fingers by pointer id, so either finger may lift first.
                if (pointerId == pointerId1) {
                    pointerX1 = x;
                    pointerY1 = y;
                    gesture1State = 2;
                }

                if (pointerId == pointerId2) {
                    pointerX2 = x;
                    pointerY2 = y;
                    gesture2State = 2;
                }

                // A single-finger release: x becomes the horizontal drag distance.
                if (gesture1State == 2 && gesture2State == 0) {

                    x = (pointerX1 - downX);
                    if (x != 0) {
                        // Finger drag (1 finger) on keyboard panel
                        if (useKeyboard && pointerY1 > keyboardTop && pointerY1 <= keyboardTop + keyboard.viewHeight) {
                            selectNote(-1);

                            // Dragging right lowers the start octave. For example, pianoSize 3,
                            // width 900 and a 300 pixel drag give 1.5, truncated to 1 octave. The
                            // start octave stays within 1..8 - pianoSize.
                            int displayRange = (int) ((float) settings.pianoSize * x / keyboard.width * 1.5);

                            if (displayRange != 0) {
                                settings.pianoStartOct = Math.min(Math.max(settings.pianoStartOct - displayRange, 1), 8 - settings.pianoSize);
                                keyboard.configure(settings.pianoStartOct, settings.pianoSize);
                                this.invalidate();
                            }
                        }

                        // Finger drag (1 finger) on frequency panel shifts the shown range
                        if (showSpectrum && pointerX1 < freqView.width) {
                            // Drags under 5 percent of the panel width are ignored. Larger drags
                            // shift the range in cents but keep its span; for example, a drag of a
                            // tenth of the width over a 2400 cent span lowers the low end by 240
                            // cents.
                            yFactor = (float) x / freqView.width;

                            if (Math.abs(yFactor) > 0.05) {
                                float range = (float) (pitchTable.freqToCents((float) settings.displayHighFreq)
                                        - pitchTable.freqToCents((float) settings.displayLowFreq));
                                float low = (float) pitchTable.freqToCents((float) settings.displayLowFreq);
                                float newLow = Math.min(Math.max(low - (int) (yFactor * range), freqView.leftPixel), freqView.rightPixel - range);
                                settings.displayLowFreq = (int) pitchTable.centsToFreq(newLow);
                                settings.displayHighFreq = (int) pitchTable.centsToFreq(range + newLow);
                                freqView.setupLayout(settings.displayLowFreq, settings.displayHighFreq,
                                        settings.spdbLow, settings.spdbHigh, true);

                                if (freqView.ready) {
                                    freqView.updateSpectrum(detector.spectrum);
                                    this.invalidate();
                                }
                            }
                        }
                    }

                    gesture1State = 0;
                    pinchStartX = 0;
                    downX = 0;
                }

                if (gesture2State == 2 && gesture1State == 2) {
                    // x is the change in finger separation: the release gap minus the press gap,
                    // with its sign flipped when the fingers are in reverse order. Spreading is
                    // positive whichever finger is on the left, and y is computed the same way.
                    x = downX - pointerX1 + pointerX2 - pinchStartX;
                    x *= (int) Math.signum(pointerX2 - pointerX1);
                    y = downY - pointerY1 + pointerY2 - pinchStartY;
                    y *= (int) Math.signum(pointerY2 - pointerY1);
                    int distance = (int) Math.sqrt((x * x) + (y * y));
                    if (distance != 0) {
                        // Add/remove octave(s) from keyboard panel
                        if (useKeyboard && pointerY1 <= keyboardTop + keyboard.viewHeight && pointerY2 <= keyboardTop + keyboard.viewHeight) {
                            selectNote(-1);
                            // flip sign here because inverted x value is needed to enlarge keyboard
                            xFactor = -1.0f * (float) x / (float) keyboard.width;
                            // Spreading shows fewer octaves. For example, pianoSize 4, width 1000
                            // and a 250 pixel spread give xFactor -0.25 and size 3, kept within
                            // 1..7.
                            settings.pianoSize = Math.min(Math.max((int) ((float) settings.pianoSize * (1 + xFactor) + 0.5), 1), 7);
                            // The start octave is clamped again so the smaller or larger keyboard
                            // still ends by octave 8.
                            settings.pianoStartOct = Math.min(Math.max(settings.pianoStartOct, 1), 8 - settings.pianoSize);
                            keyboard.configure(settings.pianoStartOct, settings.pianoSize);
                            this.invalidate();
                        }

                        // Pinch (2 finger) on graph panel
                        if (showWave && pointerX1 > graphLeft && pointerX2 > graphLeft) {
                            xFactor = (float) x / graph.width;
                            yFactor = (float) y / graph.height;
                            // Spreading shrinks both values. waveWindowSize stays within 1..50, and
                            // waveWindowRes stays within 2..sampleShift.
                            settings.waveWindowSize = Math.min(Math.max((int) ((float) settings.waveWindowSize * (1.0F - xFactor) + 0.5), 1), 50);
                            settings.waveWindowRes = Math.min(Math.max((int) ((float) settings.waveWindowRes * (1.0F - yFactor) + 0.5), 2), settings.sampleShift);
                            graph.setup(settings.waveWindowRes, settings.waveWindowSize);
                            if (graph.enabled) {
                                graph.draw(false, true);
                                this.invalidate();
                            }
                        }

                        // Pinch (2 finger) on frequency panel
                        if (showSpectrum && pointerX1 < freqView.width && pointerX2 < freqView.width) {
                            xFactor = (float) x / freqView.width;
                            yFactor = (float) y / freqView.height;

                            if (settings.spFreqScaling) {
                                // linear frequency scale: narrow or widen the range in Hz
                                int step = (int) ((settings.displayHighFreq - settings.displayLowFreq) * xFactor) / 2;
                                settings.displayLowFreq = Math.min(Math.max(settings.displayLowFreq + step, settings.lowFreq), settings.highFreq);
                                settings.displayHighFreq = Math.max(Math.min(settings.displayHighFreq - step, settings.highFreq), settings.lowFreq);
                            } else {
                                // log frequency scale: narrow or widen the range in cents
                                float cents = (float) pitchTable.freqToCents((float) settings.displayLowFreq);
                                float cents2 = (float) pitchTable.freqToCents((float) settings.displayHighFreq);
                                // Same narrowing in cents, with each end clamped to the
                                // leftPixel..rightPixel range.
                                float shift = (int) ((cents2 - cents) * xFactor) / 2;
                                float newLow = Math.min(Math.max(cents + shift, freqView.leftPixel), freqView.rightPixel);
                                float newHigh = Math.max(Math.min(cents2 - shift, freqView.rightPixel), freqView.leftPixel);
                                settings.displayLowFreq = (int) pitchTable.centsToFreq(newLow);
                                settings.displayHighFreq = (int) pitchTable.centsToFreq(newHigh);
                            }

                            // vertical pinch changes the top of the dB range
                            int displayRange = (int) ((settings.spdbHigh - settings.spdbLow) * yFactor);
                            // The top of the dB range is clamped to 0 at most, but the max is
                            // applied last, so sensitivityDb + 10 wins when the two limits cross.
                            settings.spdbHigh = Math.max(Math.min(settings.spdbHigh - displayRange, 0), settings.sensitivityDb + 10);
                            freqView.setupLayout(settings.displayLowFreq, settings.displayHighFreq, settings.spdbLow, settings.spdbHigh, true);
                            if (freqView.ready) {
                                freqView.updateSpectrum(detector.spectrum);
                                this.invalidate();
                            }
                        }
                    }

                    // Both finger states and all stored positions reset after a pinch, so the next
                    // press starts a new gesture.
                    gesture2State = 0;
                    gesture1State = 0;
                    pinchStartY = 0;
                    downY = 0;
                    pinchStartX = 0;
                    downX = 0;
                }
            }
            // falls through: releasing stops the note like a cancel

            case MotionEvent.ACTION_CANCEL:
                // Only keyboard and dial touches select notes, so only they need a release.
                if (!useKeyboard && !showDial)
                    return true;
                selectNote(-1);
                break;

            // A second finger records its start position for the pinch; its release is handled
            // through pointerId2.
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartX = x;
                pinchStartY = y;
                gesture2State = 1;
                pointerId2 = pointerId;
                return true;

            default:
                return true;
        }

        return true;
    }
}
