/*
 * Runnable that calls stop on the TunerView it was given.
 */
package com.norsafen.tuneitlib;

final class ViewRefreshTask implements Runnable {

    final TunerView view;

    ViewRefreshTask(TunerView owner) {
        view = owner;
    }

    public final void run() {
        view.stop();
    }
}
