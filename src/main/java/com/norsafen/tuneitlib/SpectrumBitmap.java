/*
 * Draws a tuner display into Android bitmaps: a visible bitmap framed in white on its right and
 * bottom edges, and a wider padded bitmap filled with 16 vertical colour stripes. The constructor
 * sizes both and clears each slot. Each clearSlot call blacks out the visible canvas and redraws
 * the frame. drawBars repaints the padded canvas from a colour scheme and a composite factor, then
 * copies its pixels into paddedPixels. The barColors array carries over between drawBars calls.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class SpectrumBitmap {

	public Bitmap bitmap; // The actual bitmap that visualizations are attached to
    boolean enabled = true;

	// Per-slot levels and dirty flags
    int[] levels;
    boolean[] barDirty;
    int barCount; // Bar count

	// Values set in constructor
	int height;
	int width;

    Canvas canvas;
    int mode;

	Paint paint;

    /**
     * Nine stripe colours that drawBars rebuilds for schemes 1 to 3; with any other scheme they
     * keep the values from the last call, which start as zero.
     */
    int[] barColors = new int[9];
	int[] darkPalette = {0xff000000, 0xff333300, 0xff555500, 0xff777700, 0xff999900,
						0xffaaaa00, 0xffbbbb00, 0xffdddd00, 0xffffff00};
	int[] redPalette = {0xff000000, 0xff330000, 0xff660000, 0xff990000, 0xffcc0000,
			0xffff0000, 0xffff9933, 0xffffb266, 0xffffff99};
	int viewportWidth;

	int[] thresholdColors = {0xff0080ff, 0xff66b2ff, 0xff99ccff, 0xffccff99, 0xffff9933, 0xffff8000, 0xffff3333};
	/**
	 * Scheme 2 checks these upper bounds in order and uses the colour at the first bound above
	 * compositeFactor. For example, -0.1 picks the third colour, while a factor of 1 or more
	 * leaves the gradient at 0.
	 */
	double[] thresholds = {-0.25, -0.15, -0.07, 0.07, 0.15, 0.25, 1};

	int stripeCount; // Number of stripes drawn across the padded bitmap
	Bitmap paddedBitmap;
	int[] paddedPixels;
	Canvas paddedCanvas;
	int paddedWidth;

	// Spectrum bitmap creation
	public SpectrumBitmap(int width, int height, int scopeScheme, int scopeBarCount) {
		super();
		this.height = height;
		this.width = width;
		barCount = scopeBarCount;
		levels = new int[barCount];
		barDirty = new boolean[barCount];

		bitmap = Bitmap.createBitmap(this.width, this.height,
                                     	Bitmap.Config.ARGB_8888);

		stripeCount = 16;
		// Rounds the width up past a multiple of stripeCount so that 16 stripes of width/16+1
		// pixels fill it exactly; a width of 100 gives stripes of 7 and a padded width of 112.
		paddedWidth = ((this.width/stripeCount)+1) * stripeCount;

		paddedBitmap = Bitmap.createBitmap(paddedWidth, this.height,
				Bitmap.Config.ARGB_8888);

		paddedCanvas = new Canvas(paddedBitmap);
		paddedPixels = new int[paddedWidth * this.height];

        mode = scopeScheme;
    	canvas = new Canvas(bitmap);

		// Create paint object for use in drawBars
		paint = new Paint();

        // Clear every slot
        for (int i = 0; i < barCount; i++) {
            clearSlot(i);
        }
	}

	public final boolean clearSlot(int slot) {
	   	// Fills the whole visible canvas, not just this slot, so each call also erases the earlier
	   	// slots' drawing.
	   	canvas.drawColor(0xff000000);

       levels[slot] = 0;
       barDirty[slot] = true;

       // Draw White frame at right & bottom edges
        drawFrame();
		return true;
    }

    public final void drawFrame() {
		// Draw frame
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(0);
	    canvas.drawLine(0, height - 1, width - 1, height - 1, paint);
	    canvas.drawLine(width - 1, 0, width - 1, height - 1, paint);
	    bitmap.setPixel(width - 1, height - 1, 0xffffffff);
    }

	public final void drawBars(float compositeFactor) {
		paddedCanvas.drawColor(0xff000000);
		// Starts at -stripeWidth so the first stripe is drawn at x = 0.
		int stripeWidth = (width / stripeCount) + 1;
		int x1 = -stripeWidth;
	    viewportWidth = width;
	    if (mode == 2) {
	    	viewportWidth = width / 8;
	    }

		int gradient = 0;
		if (mode == 2) {
			for (int i = 0; i < 7; i++) {
				if (compositeFactor < thresholds[i]) {
					gradient = thresholdColors[i];
					break;
				}
			}
		}

        int r = 0;
        int g = 0;
        int b = 0;
        int dr = 0;
        int dg = 0;
        int db = 0;

        if (mode == 3) {
        	// Colour scaled by the magnitude of compositeFactor
        	float k = Math.abs(compositeFactor) * 100;

        	if (k < 10) {
        		// Below a magnitude of 0.1 the colour moves from green toward red; for example,
        		// 0.05 gives k 5, g 227 and r 100.
        		g = (int) (255-5.5*k);
        		r = (int) (20*k);
        	} else {
        		float j = k - 10;
        		if (k < 30) {
            		r = (int) (200f + 55f*j/20f);
            		g = (int) (200f - 200f*j/20f);
            		b = 0;
        		}
        		else {
            		r = 255;
            		g = 0;
            		b = 0;
        		}
        	}

        	// A negative factor moves the red component into blue, so the sign is shown by hue.
        	if (compositeFactor < 0) {
        		b = r;
        		r = 0;
        	}

        	// Each of the eight later stripes loses an eighth of every component, so the ninth
        	// colour is close to black.
        	dr = r/8;
        	dg = g/8;
        	db = b/8;
        	gradient = Color.argb(0xff, r, g, b);
        }

		for (int j = 0; j < 9; j++) {

			if (mode == 1) {
				barColors[j] = darkPalette[j];
			}

			if (mode == 2) {
				if (j % 2 == 0) {
					// A colour value of 0 is fully transparent in ARGB, so every other stripe
					// shows no colour.
					barColors[j] = 0;
				} else {
					barColors[j] = gradient;
				}
			}

        	if (mode == 3) {
        		if (j > 0) {
        			r = r - dr;
        			b = b - db;
        			g = g - dg;
        		}
        		barColors[j] = Color.argb(0xff, r, g, b);
        	}
		}

        int idx = -1;
		for (int i = 0; i < stripeCount; i++) {
			// Indices go 0..8 and back to 1, mirroring the nine colours. This relies on stripeCount
			// being 16.
			if (i <= stripeCount/2) {
				idx++;
			} else {
				idx--;
			}

			x1 = x1 + stripeWidth;
			paint.setColor(barColors[idx]);
			paddedCanvas.drawRect(x1, 0f, x1 + stripeWidth, height, paint);
		}
		paddedBitmap.getPixels(paddedPixels, 0, paddedWidth, 0, 0, paddedWidth, height);
    }

}
