package com.norsafen.tuneitlite;

import android.os.AsyncTask;

/**
* Async Task to process audio: Audio is polled for input 
* and used for both rendering and pitch detection.
* Function executes background once per input frame 
*/
final class AudioTask extends AsyncTask {
	final TuneitliteActivity activity;	
	AudioTask (TuneitliteActivity activity) { this.activity = activity; }

 /*************************************** standard read/process loop */
	
 @Override
  protected final Object doInBackground(Object... params) {
    // frameReady gates publishing: a new update is posted only after onProgressUpdate has handled
    // the previous one, so UI updates do not pile up.
    activity.frameReady = true;
    activity.frameCount = 0;
    while( activity.listening && !isCancelled() ) {
        activity.audioSource.readSamples(activity.sampleBuf, activity.inputGain); 
        if( isCancelled() ) break;
        activity.frameCount++;
        // The first four frames after a start or wake are read but not analysed. Reading continues
        // while sleeping.
        if( activity.frameCount <= 4 || !activity.listening || activity.sleeping ) continue;
        activity.processFrame();
        if( isCancelled() ) break;
        if( activity.frameReady ) {
          activity.frameReady = false;
          publishProgress(new Integer[]{0});
        }
      }
    return 0l;
  }

	/** Function executes once audio reading has finished. */
	@Override
	  protected final void onPostExecute(Object result ) {
		// Runs on the UI thread. A cancelled task gets onCancelled instead, and only reason 0
		// cancels, so 0 never reaches onNotify.
		if( activity.errorCode > 0 ) activity.onNotify(activity.errorCode);
		}

	/** Function executes with view processing each time an audio 
   * input frame is available. 
   */
  @Override
  protected final void onProgressUpdate( Object[] progress ) {
    boolean needsRefresh = false;

    if( activity.listening ) {
      // The status line is shown once per start, from the fifth frame on.
      if( activity.frameCount >= 5 && !activity.hasShownStatus ) {
        activity.infoText.setText(activity.noteTable.tempNames[activity.prefs.temperamentIndex]
            +"   A="+activity.prefs.pitch+"Hz     ");
        activity.hasShownStatus = true;
        needsRefresh = true;
      }
      
      // update internal display buffers first
      if( activity.tunerView.handleTouch(
          activity.detectedNote, activity.detectedStep, activity.detectedFreq, activity.detectedCents) )
        needsRefresh = true;
      if( activity.showSpectrum ) {
        activity.tunerView.freqView.updateSpectrum(activity.spectrumBuf);
        needsRefresh = true;
      }
      // one refresh request for all changes
      if( needsRefresh ) activity.tunerView.invalidate();   
    } 
    // Re-armed even when not listening, so the loop can publish again.
    activity.frameReady = true;
  }
 }
