/*
 * Runnable that calls advance on the TunerView it was given.
 */
package com.norsafen.tuneitlib;

final class ViewUpdateTask implements Runnable {

    final TunerView view;

    ViewUpdateTask(TunerView owner) {
        view = owner;
    }

    public final void run() {
        view.advance();
    }
}
