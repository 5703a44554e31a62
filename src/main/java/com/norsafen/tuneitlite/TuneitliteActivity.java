package com.norsafen.tuneitlite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norsafen.tuneitlib.AudioCapture;
import com.norsafen.tuneitlib.PitchDetector;
import com.norsafen.tuneitlib.PitchDetector2;
import com.norsafen.tuneitlib.PitchSmoother;
import com.norsafen.tuneitlib.Temperament;
import com.norsafen.tuneitlib.TunerSettings;
import com.norsafen.tuneitlib.TunerView;
import com.norsafen.tuneitlib.TuningTable;

import java.io.InputStream;
import java.util.Locale;

/** 
 * Main tuner activity: handles audio capture, pitch detection,
 * the tuner display and saving of settings.
 */
public class TuneitliteActivity extends Activity {
  
  /************************************ mainlayout and controls */
  private LinearLayout mainLayout;
  TunerView tunerView;
  private Spinner tuningSpinner;	// for spinner controls on main screen
  Spinner stepSpinner;
  private AlertDialog dialog;     // for alert owned by main activity
 
  TextView infoText;              // status info line
  
  int lifecycleState;
  int pendingState;
  boolean waitingPermission;
  Boolean created;
  
  // preference related settings
  TunerSettings prefs;
  Temperament noteTable;
  TuningTable tuningTable;
  float scaledRate, pitchScale;
  boolean tuned, stepReset, autoStep;
  /**
   * Larger than any possible span (a short peak-to-peak is at most 65535), so the first measured
   * frame always becomes the quietest span.
   */
  final static int bestSpanInit = 99999;
  int bestSpan, signalSpan;
  final static boolean tunedInit = false;
  
  // UI display flags
  Boolean showSpectrum, sleeping;
  
  // audio, signal processing, pitch detect
  AudioCapture audioSource;
  /**
   * Final and built in the constructor, so it exists before any view is bound; it holds the
   * activity only weakly.
   */
  private final UiHandler uiHandler;
  private AudioTask audioTask;
  PitchDetector pitchDetector;
  PitchSmoother noteMatcher;
  PitchDetector2 analyzer;
  Boolean listening, hasShownStatus, audioOk;
  Boolean needsRefresh;
  int errorCode, detectedNote, detectedStep;
  private int sampleRate, frameSize;
  int harmonicCount;
  int[] harmonicNotes;
  float[] harmonicFreqs, harmonicCents;
  int[] harmonicPeaks;
  short[] sampleBuf;
  private short[] prevSamples;
  int stepIndex, noteIndex;
  long frameCount;
  float stepPitch, detectedPitch, centsOff, frameDuration;
  float detectedFreq, detectedCents;  // copies handed to the view
  Boolean frameReady;
  short minFreq, maxFreq;
  short inputGain;
  Boolean useWindow, useHann, useFilter; 
  float spectrumBuf[];
  
  /** Set up the default field values. */
  public TuneitliteActivity() {
    // Size of all four harmonic arrays, which are allocated from it.
    harmonicCount = 8;
    harmonicNotes = new int[harmonicCount];
    harmonicFreqs = new float[harmonicCount];
    harmonicCents = new float[harmonicCount];
    harmonicPeaks = new int[harmonicCount];
    prefs = new TunerSettings();
    minFreq = 70;
    maxFreq = 1600;
    useWindow = true;
    useHann = true;
    useFilter = false;
    hasShownStatus = false;
    listening = false;
    bestSpan = bestSpanInit;
    tuned = tunedInit;
    lifecycleState = LifecycleState.INITIAL;
    waitingPermission = false;
    uiHandler = new UiHandler(this);
  }
  
  /************************************ Startup related items */
    
  /** Simple function to raise alert boxes.*/
  private void showAlert(String atitle, 
      String amessage, String abutton) {
    // Each call replaces the stored dialog reference with the newest alert.
    this.dialog = new AlertDialog.Builder(this).create();
    this.dialog.setTitle(atitle);
    this.dialog.setMessage(amessage);
    this.dialog.setButton(AlertDialog.BUTTON_POSITIVE, abutton, 
        new DismissClickListener(this));
    this.dialog.show();
  }
  
  /** Stop listening if it is active, recording the reason for the 
   * audio task; otherwise act on the reason directly.
   */
  private void handleStateChange(int reason) {
    // While listening, the reason is stored in errorCode and acted on later. Clearing listening
    // ends the audio loop, and onPostExecute passes any reason above 0 to onNotify. Only reason 0,
    // a plain stop, also cancels the task.
    if( listening && audioOk ) {
      errorCode = reason;            // notify audio loop
      if( errorCode == 0 )
        audioTask.cancel(true);      // tell asynctask to stop
      listening = false;
      audioSource.stop();            // stop recording now
      return;
    }
    // Not listening, so act at once: 1 restarts the view and 5 reconfigures. Other reasons do
    // nothing.
    if(reason == 1) tunerView.start();
    if(reason == 5) configureAnalyzer();  // audio restart
    return;
  }

  /** Show a message about permission requirements a different way to 
   * the one intially seen.  
   */
  private void showPermissionRationale() {
    // we need permission for microphone
    this.dialog = new AlertDialog.Builder(this).create();
    this.dialog.setTitle("Permissions");
    this.dialog.setMessage("Tune!It needs microphone  ");
    this.dialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", 
        new PermissionClickListener(this));
    this.dialog.show();
  }

  /** Perform initialisation and start-up actions once the audio 
   * permission is available: set all initial values, load the
   * temperament and tuning lists and the stored settings, then bind
   * the views.
  */
  private void initSession() {  
    // tunerView is cleared so bindViews does not empty a layout, and listening is false so
    // bindViews does not save.
    waitingPermission = false;
    tunerView = null;
    noteTable = new Temperament();
    // Built before prefs.load below, so it uses the values prefs held before this load. On the
    // first start those are the constructor defaults.
    audioSource = new AudioCapture(prefs.lowerSampling, 
        prefs.antiAlias);
    noteMatcher = new PitchSmoother();
    listening = false;
    frameCount = 0;
    tuned = false;
    audioOk = true;
    needsRefresh = false;
    autoStep = false;
    showSpectrum = false;
    sleeping = false;
    lifecycleState = LifecycleState.STARTED;
    
    // load list of scale factors, called temperaments.
    InputStream instream = 
        getResources().openRawResource(R.raw.tmprmnt); 
    noteTable.loadTemperament(instream,"");
    
    // load list of frequencies, called tunings
    tuningTable = new TuningTable();
    InputStream instream2 = getResources().openRawResource(R.raw.tunings); 
    tuningTable.loadTunings(instream2,"");
    
    // initialize prefs from stored settings
    SharedPreferences prf = 
        PreferenceManager.getDefaultSharedPreferences(this);
    prefs.load(prf);  
    bestSpan = bestSpanInit;
    showSpectrum = prefs.showSpectrum;
    // A stored tuning index past the end of the loaded list falls back to 0.
    if( prefs.tngIndex >= tuningTable.tuningCount ) prefs.tngIndex = 0;
    tuningTable.selectTuning(prefs.tngIndex);
    if( prefs.tngStepIndex > tuningTable.stringCount ) 
      prefs.tngStepIndex = 0;
    // Tuning 0 means untuned; every other tuning index sets tuned.
    if( prefs.tngIndex == 0 ) tuned = false;
    else tuned = true;
    stepReset = false;
    sleeping = false;
    
    // inital UI setup 
    bindViews();

  }  
  
  /** Configure the note table, audio capture and analysers from the
   *  current settings, set up the tuner view and the tuning spinner,
   *  then start listening. If already listening, stop first; the 
   *  audio task calls back here once it has finished.
   */
  final void configureAnalyzer() {
    // Cannot reconfigure while the audio task runs. Stop it with reason 4; onPostExecute then
    // calls onNotify(4), which calls back here once listening is false.
    if( listening ) {
      dispatchMessage(11, 4);
      return;
    }

    // some params that need to be copied from prefs when required
    noteTable.setReference(
        prefs.pitch, (short)(prefs.refNote+(prefs.refOctave+1)*12));
    int midiMode = prefs.tuningKeyIndex;   // normal key, but use A option
    if (prefs.temperUseA) midiMode = 9;  
    noteTable.setTemperament(
        prefs.temperamentIndex, prefs.tuningKeyIndex, midiMode );
    
    noteTable.setDisplayMode(prefs.notationIndex);    
    // A tuning without its default flag first resets the temperament to (0, 0, 0), then its string
    // frequencies are loaded into the note table.
    if( tuned ) {                    // if tuned, need tuning
      tuningTable.selectTuning(prefs.tngIndex);
      // default tunings flag decides extra processing
      if( !tuningTable.defaultFlags[prefs.tngIndex] )
        noteTable.setTemperament(0, 0, 0);
      noteTable.setFrequencies(tuningTable.stringCount, 
          tuningTable.noteFrequencyTable, tuningTable.noteMidiTable,
          tuningTable.noteStringTable,
          tuningTable.defaultFlags[prefs.tngIndex]);
    }

    // frequency limits from prefs, or from the notes of the tuning  
    minFreq = (short)prefs.lowFreq;
    maxFreq = (short)prefs.highFreq;
      // In tuned mode the range follows the tuning's notes. The top is 2.5 times the highest note,
      // kept between 1600 and 20000 Hz. The bottom is half the lowest note, at least 20 Hz. For
      // example, notes from 82 to 330 Hz give 41 to max(825, 1600) = 1600. All results fit in a
      // short.
      if( tuned && tuningTable.stringCount > 0 ) {
        float freq1 = noteTable.getMinFreq();
        double freq2 = noteTable.getMaxFreq();
        maxFreq = (short)Math.min(20000.0,freq2+1.5*freq2);
        maxFreq = (short)Math.max(maxFreq,1600);
        minFreq = (short)Math.max(20.0,freq1*0.5);
      }

    // (re)create AudioRecord
    int ok = audioSource.configure(maxFreq);   
    // A result of 0 or less leaves audioOk false, which stops dispatchMessage(12) from starting
    // the recorder. Set-up still continues with the rate and chunk size audioSource holds.
    if( ok <= 0 ) {
      showAlert("Audio problem","cannot create AudioRecord " + ok,"OK");
      audioOk = false;
    }

    // configure related sampling and frequency parameters
    sampleRate = audioSource.sampleRate;
    frameSize = audioSource.chunkSize;
    if( maxFreq > sampleRate / 2 ) {
      if( sampleRate == 11025 ) maxFreq = 5500;
      if( sampleRate == 22050 ) maxFreq = 10000;
    }
    
    // basic frame and buffer configuration
    frameDuration = frameSize*1.0f/sampleRate; 
    inputGain = prefs.sampleShift;
    // Calibration is in cents, scaled as 2^(cents/1200). For example, +10 cents gives about
    // 1.0058; 0 skips the pow call.
    if( prefs.calibration == 0.0f ) pitchScale = 1.0f; 
    else pitchScale = 
      (float)Math.pow(2.0,prefs.calibration/100.0/12.0 );
    // Detection uses this scaled rate, so calibration shifts every reported frequency by the same
    // ratio.
    scaledRate = (float)(sampleRate*pitchScale);
    detectedPitch = -1.0f;
    // Buffers are reallocated for the new frame size. That is only done here because the listening
    // check above guarantees the audio task is not running.
    sampleBuf = new short[frameSize];
    prevSamples = new short[frameSize];
    analyzer = new PitchDetector2(frameSize, inputGain, sampleRate, 
        prefs.sensitivityDb, useWindow, useHann, 
        minFreq, maxFreq, prefs );
    // Allocated only when the spectrum is shown; fftSize/2+1 bins, the same count processFrame
    // copies.
    if( showSpectrum ) 
      spectrumBuf = new float[1+analyzer.fftSize/2];
    pitchDetector = new PitchDetector(frameSize, sampleRate);
    
    // -1 means no fixed string; otherwise the view gets the chosen string index.
    int stepMode = -1;
    if( tuned && !autoStep ) stepMode = prefs.tngStepIndex;  
    tunerView.setup(prefs, analyzer, noteTable, sampleRate, pitchScale,
        stepMode,
        true,
        false,
        showSpectrum, 
        false,
        tuned, false, false, false, tuningTable);

    // next populate tuning spinner
    ArrayAdapter<String> spinneradapter
    = new ArrayAdapter<String>(
        this, android.R.layout.simple_spinner_item, tuningTable.tuningNames );
    spinneradapter
    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    tuningSpinner.setAdapter(spinneradapter);
    // When the listener fires for this index, it equals prefs.tngIndex, so TuningSelectListener
    // rebuilds the step list instead of saving and rebinding.
    tuningSpinner.setSelection(prefs.tngIndex, true);

    // clear status, start listening if possible
    hasShownStatus = false;
    // Message 12 starts the recorder and a new audio task.
    if( !listening && audioOk )
      dispatchMessage(12, 0);
  }

  /** Process one frame of sound samples to produce the detected note,
   * step, frequency and cents offset, and optionally a copy of the
   * spectrum for display.
   */
  public final void processFrame() {
    // Runs on the audio task's background thread. The UI thread reads only the detected* copies
    // made at the end.
    short min = audioSource.minSample;
    short max = audioSource.maxSample;
    // The step spinner may change autoStep on the UI thread, so both passes use one reading.
    boolean auto = autoStep;
    if( false ) {     // synthetic test signal, switched off
      long tot = 100;
      long fc = (frameCount+1)%tot;
      for( int i = 0; i < frameSize; i++ ) {
        double j = (fc+i)*6.28318530717959;
        double y = Math.sin(j/(sampleRate/110.3f))*1000;
        y += Math.sin(j/(sampleRate/220.6f))*1000;
        y += Math.sin(j/(sampleRate/330.90002f))*1000;
        y += Math.sin(j/(sampleRate/441.2f))*500;
        y += Math.sin(j/(sampleRate/551.5f))*500;
        sampleBuf[i] = (short)y;
        min = (short)-1000;
        max = (short)1000;
      }
    }
    // Peak-to-peak span as int, so it cannot overflow a short. For example, 20000 and -20000 give
    // 40000.
    signalSpan = Math.abs(max-min);
    if( signalSpan < bestSpan ) bestSpan = signalSpan;  // quietest span seen
    centsOff = -1.0f;
    detectedPitch = -1.0f;
    stepPitch = 0.0f;
    stepIndex = -1;                  // no step yet
    Boolean needLimit = false;
    float rawCents;                  // -1 means no pitch found
    
    // pass 1 - raw pitch estimate
    if( signalSpan >= prefs.amplitudeLimit ) {
      analyzer.computeSpectrum(sampleBuf);   
      int r = analyzer.fftSize;
      // A negative result means no estimate; the harmonic-peak search is the fallback.
      float pitchHz = analyzer.estimateFundamental();
      if( pitchHz < 0.0f )     // failed?  bring in spectral estimate  
        pitchHz = analyzer.findHarmonicPeaks();
      if( pitchHz > 0.0f ) {
        int f1 = 0, f2 = 0;
        if( tuned && !auto ) {  
          stepIndex = prefs.tngStepIndex;
          pitchHz = noteTable.getFreq(stepIndex);
          stepPitch = pitchHz;
          int j = tuningTable.noteStringTable[stepIndex];
          if( j > 0 ) {
            // The band is centred on the string pitch with half-width (pitch / table value) / 2.
            // For example, 110 Hz with a value of 2 gives 27.5, so the band is 82 to 137.
            float f = ((int)stepPitch / j) * 0.5f;
            f1 = (int)(stepPitch - f);
            f2 = (int)(stepPitch + f);
          }
          needLimit = true;
        }
        else stepPitch = pitchHz;
        analyzer.applyBandpass(stepPitch, f1, f2, r, sampleBuf, prevSamples);
        // Lags are periods in samples, so the low frequency limit gives the longer lag. For
        // example, at 44100: 44100/70 = 630 and 44100/1600 = 27.
        int lagMin = (int)(scaledRate/minFreq);       // low cut
        int lagMax = (int)(scaledRate/maxFreq);      // high cut
        float est = pitchDetector.estimateFrequency(r, prevSamples, lagMin, lagMax, 
            scaledRate/pitchHz, needLimit, 0.2f ); 
        // est is a period in samples. Accepting only 1 < est < rate/20 keeps pitches above 20 Hz
        // before converting back to Hz.
        if( est > 1 && est < (scaledRate/20.0f) ) {
          detectedPitch = scaledRate/est;
          rawCents = (float)noteTable.freqToCents(detectedPitch);
        }
        else rawCents = -1.0f;
      }
      else rawCents = -1.0f;
    }
    else {
      analyzer.reset();
      rawCents = -1.0f;
    }

    // post process pitch estimate (smoothing etc)
    float cents = noteMatcher.smooth(rawCents, signalSpan);
    if( rawCents > 0.0 ) {
      if( tuned ) {
        if( auto ) { 
          noteTable.findNearest(cents);
          stepIndex = noteTable.nearestIndex;
          int j = tuningTable.noteStringTable[stepIndex];
          if( j > 1 ) {
            stepPitch = noteTable.getFreq(stepIndex);
            analyzer.computeStretchedPitch(sampleBuf, frameSize, scaledRate, 
                stepPitch/j, signalSpan, harmonicCount, j, 
                j == 1,
                    pitchDetector, noteTable, harmonicNotes, harmonicFreqs, 
                    harmonicCents, harmonicPeaks );
            cents = harmonicCents[j-1];
          }
          if( cents > 0.0f ) {
            // Offset is measured from the target step, not from the nearest semitone.
            centsOff = cents - noteTable.getCents(stepIndex);
            noteIndex = noteTable.roundToNote(cents);
          }
        }
        else if( cents > 0.0f ) {  // fixed step, set offset
          centsOff = cents - noteTable.getCents(stepIndex);
          noteIndex = noteTable.roundToNote(cents);
        }
      }
      else {
        noteIndex = noteTable.roundToNote(cents); 
        // Untuned: offset is from the semitone that roundToNote picked.
        centsOff = noteTable.centsOffset;
      }
      // The displayed frequency is rebuilt from the smoothed cents, so it agrees with the offset
      // shown.
      if( cents > 0.0f ) 
        if( tuned )
          detectedPitch = noteTable.centsToFreq(
              noteTable.getCents(stepIndex)+centsOff);
        else detectedPitch = noteTable.semitoneFreq(noteIndex,centsOff);
    }
    // No-pitch markers: note -1, pitch -1, offset -2.
    if( rawCents <= 0.0f || cents <= 0.0f ) { // invalid/no pitch, set flag
      noteIndex = -1;    
      detectedPitch = -1.0f;
      centsOff = -2.0f;
    }
  
    // put computed data ready for transfer to view
    detectedNote = noteIndex;
    detectedStep = stepIndex;
    detectedFreq = detectedPitch;
    detectedCents = centsOff;
    if( showSpectrum )
      System.arraycopy(analyzer.spectrum, 0, spectrumBuf, 0, 1+analyzer.fftSize/2);
  }
  
  /** Act on the reason the audio task stopped. */
  final void onNotify(int action) {
    // Called on the UI thread from onPostExecute. 4 is the restart requested by configureAnalyzer.
    if( action == 4 ) {
      configureAnalyzer();
      return;
    }
    if( action == 1 ) tunerView.start();
  }

  /** Handle activity UI event.
   * msgWhat message type, msgArg parameter.
   */
  public final void dispatchMessage(int msgWhat, int msgArg) {
    switch(msgWhat) {
    case 11:
      handleStateChange(msgArg);
      break;
    case 12:    
      noteMatcher.reset();
      pendingState = 0;
      detectedPitch = -1.0f;  
      if( audioOk ) { 
        // A new AudioTask each start, since an AsyncTask can only be executed once.
        audioTask = new AudioTask(this);
        int ok = audioSource.start();  
        // listening must be true before execute, or the loop in doInBackground exits at once.
        if( ok == AudioRecord.RECORDSTATE_RECORDING ) {
          listening = true;
          audioTask.execute(new Void[0]);
          return;
        }
        showAlert("Audio problem","unable to start recording"
            + " - clear and restart Tune!It " + ok,"OK");
        return;
      }
      break;
    case 16:
      sleeping = true;
      if( msgArg == 1 ) {
        tunerView.start();
        return;
      }
      break;
    case 17:
      sleeping = false;
      // Resetting the count makes the audio task skip the first four frames after waking, as it
      // does after a start.
      frameCount = 0;
      return;
    default:
      return;
    }
  }

  /** Request the microphone permission, first showing the rationale
   * when explain is set and it is needed.
   */
  public final void requestAudioPermission(boolean explain) {
    // The rationale dialog's OK button calls back here with explain false, so the rationale is not
    // shown in a loop.
    if (explain) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(TuneitliteActivity.this, Manifest.permission.RECORD_AUDIO)) {
        showPermissionRationale();
        return;
      }
      ActivityCompat.requestPermissions(TuneitliteActivity.this,
          new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      return;
    }
    // no need to explain it, just make the request
    ActivityCompat.requestPermissions(TuneitliteActivity.this,
        new String[]{Manifest.permission.RECORD_AUDIO}, 1);
  }


  /********************************** UI binding */
  
  /** Inflate the main layout and bind the tuner controls and their
   * event handlers, saving settings first if listening.
   */
  final void bindViews() {
    // Stops recording first, because the views the audio task updates are about to be replaced.
    if( listening ) savePreferences();
    // Skipped on the first bind, when tunerView is null and mainLayout is not yet set.
    if( tunerView != null ) mainLayout.removeAllViews();
    
    setContentView(R.layout.main);
    
    // bind views, register toplevel handlers
    mainLayout  = (LinearLayout) findViewById(R.id.main);
    tunerView = (TunerView) findViewById(R.id.mtw);
    tunerView.setHandler(uiHandler);
    
    infoText = (TextView) findViewById(R.id.info);
    
    tuningSpinner = (Spinner) findViewById(R.id.tuninglist);
    tuningSpinner.setOnItemSelectedListener(new TuningSelectListener(this));

    stepSpinner = (Spinner) findViewById(R.id.tuningsteplist);
    stepSpinner.setOnItemSelectedListener(new StepSelectListener(this));
  }

  /** Android standard create event. The rest of the set-up happens
   * in onStart.
   * @see Activity#onCreate(Bundle)
  */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    created = true;
  }

  /** Handle request to create options menu. */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.norsafen_menu, menu);
      return true;
  }

  /** Generic onDestroy, records the lifecycle state. */
  @Override
  public void onDestroy() {
    super.onDestroy();
    lifecycleState = LifecycleState.DESTROYED;
  }
  
  /** Handle selection of an options menu item: settings or about. */  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    // Handle item selection - then return true, or let pass through
    switch (item.getItemId()) {
    case R.id.settings:
      intent = new Intent(getBaseContext(),Preferences.class);
      startActivity(intent);
      return true;
    case R.id.about:
      intent = new Intent(getBaseContext(),PreferencesAbout.class);
      startActivity(intent);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  /** Stop audio and save settings on pause, unless still waiting 
   * for the audio permission.
   */
  @Override
  public void onPause() {
    lifecycleState = LifecycleState.PAUSED;
    // While waiting, initSession has not run, so audioSource, tunerView and listening may not be
    // set yet.
    if (!waitingPermission) savePreferences();
    super.onPause();
  }

  /** Handle the result of the audio permission request. */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != 1) return;
    // Granted: start the session now, since onStart returned early.
    if (grantResults.length == 1 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // permission is granted, proceed
       initSession();
    }
    else {
      //  permission denied, show permission rationale
      showPermissionRationale();
    }
  }

  /** Android normal restart; rebinds the views after a pause. */
  @Override
  public void onResume() 
  {
    super.onResume();
    // Rebind only when returning from a pause, because onStart's initSession binds on a fresh
    // start. A stop and restart passes through STARTED, so it does not rebind here.
    if (!waitingPermission && lifecycleState == LifecycleState.PAUSED)
      bindViews();
    lifecycleState = LifecycleState.RESUMED;
  }

  /** Android onStart - start up if the audio permission is granted,
   * otherwise request it first and start up once it is granted.
  */
  @Override
  public void onStart() 
  {
    super.onStart();
    lifecycleState = LifecycleState.STARTED;
    waitingPermission = false;
    if( ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Set before the request so onPause and onResume skip saving and rebinding until the result
      // arrives.
      waitingPermission = true;
      requestAudioPermission(true);
      return;
    }
    initSession();
  }

  /** Standard Android - stop audio and save settings if listening. */ 
  @Override
  public void onStop() 
  {
    lifecycleState = LifecycleState.STOPPED;
    if( listening ) savePreferences();
    super.onStop();
   }
  
  
  /** Stop recording, release the audio resources and save 
   * preferences.
   */
  final void savePreferences() {
    // Reason 0 stops recording with no follow-up. The recorder is then released, and
    // configureAnalyzer recreates it before listening again.
    handleStateChange(0);            // stop recording
    audioSource.release();           // release AudioRecord resource
    if( tunerView.wavePlayer != null ) {
      tunerView.wavePlayer.cancelPlayback(Boolean.valueOf(true));
      tunerView.wavePlayer.releaseTrack();
    }
    // Drops any queued UI messages so none act after the audio is released.
    uiHandler.removeCallbacksAndMessages(null);
    prefs.customMode = tuned;
    // The quiet span is stored only when below 2^(sampleShift-3); for example, sampleShift 8 gives
    // 32.
    if( bestSpan < (int)Math.pow(2,(prefs.sampleShift-3)) )
      prefs.ampMin = bestSpan;
    SharedPreferences sharedPreferences = 
        PreferenceManager.getDefaultSharedPreferences(this);
    TunerSettings s = prefs;
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putInt("TngIdx",s.tngIndex);
    editor.putInt("TngStepIdx",s.tngStepIndex);
    editor.putBoolean("spectrum",s.showSpectrum);
    editor.putBoolean("wave",s.showWave);
    editor.putBoolean("harm",s.showHarmonics);
    editor.putBoolean("custom",s.customMode);
    editor.putBoolean("ear",s.earTraining);
    editor.putInt("ampmin", s.ampMin);
    // Locale.US keeps "." as the decimal separator whatever the device locale.
    editor.putString("Calibration",String.format(Locale.US,"%.1f",s.calibration));
    editor.putString("Pitch",String.format(Locale.US,"%.2f",s.pitch));
    editor.putString("PianoStartOct",""+s.pianoStartOct);
    editor.putString("PianoSize",""+s.pianoSize);
    editor.putInt("wavewndres",s.waveWindowRes);
    editor.putBoolean("hideactions",s.hideActions);
    editor.putString("RefNote",""+s.refNote);
    editor.putString("RefOct",""+s.refOctave);
    editor.commit();
  }
}
