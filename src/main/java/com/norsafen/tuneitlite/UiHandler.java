package com.norsafen.tuneitlite;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler message processor for the GUI thread, simply passes 
 * commands to activity methods.
 */
final class UiHandler extends Handler {

  /** Create a weak reference to the surrounding activity. */
    private final WeakReference<TuneitliteActivity> activityRef;

    /**
     * A weak reference, so queued messages do not keep a finished activity in memory.
     */
    UiHandler (TuneitliteActivity activity) { this.activityRef = new WeakReference<>(activity); }

    /** Process GUI Message for activity. */
    @Override
	  public final void handleMessage(Message msg) {
	    int type = msg.what;
	    TuneitliteActivity activity = activityRef.get();
	    if (activity == null) return;      // finished and collected
	    switch(type) {
	    	  // Full (re)start: wake, clear the stop reason, then reconfigure, which starts
	    	  // listening again.
	    	  case 10:
            activity.created = false;
            activity.infoText.setText("Initializing");
	    		activity.sleeping = false;     // may have been sleeping
	    		activity.errorCode = 0;
	    		activity.configureAnalyzer();
	    		break;

	    case 15:
	    		activity.tunerView.stop();
	    		break;
	    default:
	      // Other codes, such as 11 for a state change and 16 or 17 for sleep and wake, go to
	      // dispatchMessage with arg1.
	      activity.dispatchMessage(msg.what, msg.arg1);
	      break;
	    }
	}  
}
