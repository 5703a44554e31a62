/*
 * Plots integer sample values as a line graph in a labelled frame. The main bitmap holds a light
 * grey background and axis labels, and the trace goes into a black graph bitmap copied in at
 * leftMargin, topMargin. setup computes the layout and vertical gain and runs from the
 * constructor; draw chooses how many values to show from peak and zoom and joins their pixel
 * positions with lines.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class WaveformView {
	public Bitmap bitmap;
	public Boolean enabled;
	public int height, width;
	int visibleCount;
	int[] values;

	Boolean logScale, dirty, hasData;
	TunerSettings settings;
	LabelRenderer label;
	Canvas canvas, graphCanvas;
	Bitmap graphBitmap;
	Paint paint;
	int zoom, sampleCount;
	int margin, halfMargin, topMargin, leftMargin;
	int index, count, plotWidth, plotHeight, graphWidth, graphHeight, tickSpacing, baseline;
	int cursor, lastX, lastY;
	float xStep, scale, offset;
	float totalOffset, gainLinear, density, peak;
	
	public WaveformView(int width, int height, int bufferSize, TunerSettings settings, float density) {
		int i;
		
		this.width = width;
		this.height = height;
		peak = 0;
		zoom = 4;
		enabled = false;
		this.settings = settings;
		sampleCount = bufferSize;
		this.density = density;
		visibleCount = 0;

		paint = new Paint();
		values = new int[sampleCount];
		
		for (i=0; i < sampleCount; i++)
			values[i] = 0;
		
		totalOffset = 0;
		peak = -1;
		
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);

		setup(settings.sampleShift, zoom);
	}
	
	/**
	 * windowBits is replaced by waveWindowRes whenever that is below sampleShift; gainLinear works
	 * out to 2^windowBits, about 4096 for 12 bits, since the decibel value is turned straight back
	 * into a ratio.
	 */
	public final void setup(int windowBits, int zoomFactor) {
		String s;
		
		if (settings.waveWindowRes < settings.sampleShift)
			windowBits = settings.waveWindowRes;
		
		zoom = zoomFactor;

		canvas.drawColor(Color.LTGRAY);
		
		// For height 400 and density 2: margin 16, topMargin 20, leftMargin 48, plotHeight 366,
		// graphHeight 347.
		margin = (int)Math.max(height * 0.04, density * 7);
		halfMargin = margin / 2;
		topMargin = (int)Math.max(height * 0.05, density * 5);
		leftMargin = halfMargin * 6;
		plotWidth = (int) (width - density * 2);
		plotHeight = (int) (height - margin * 2.1);

		graphWidth = (plotWidth - leftMargin) + 1;
		graphHeight = (plotHeight - topMargin) + 1;
		graphBitmap = Bitmap.createBitmap(graphWidth, graphHeight, Bitmap.Config.ARGB_8888);
		
		graphCanvas = new Canvas(graphBitmap);
		graphCanvas.drawColor(Color.BLACK);
		index = 0;
		count = 0;

		tickSpacing = (int)(graphWidth * 0.02);
		baseline = (int) (plotHeight + margin * 0.2f);
		
		canvas.drawColor(Color.LTGRAY);

		// Fill plot area
		canvas.drawBitmap(graphBitmap, leftMargin, topMargin, paint);	

		offset = 0;
		float dbRange = (float) (20 * Math.log10(1L << windowBits) - offset);

		logScale = false;
		if (logScale == true)
			gainLinear = dbRange;
		else
			gainLinear = (float) Math.max(Math.pow(10.0, dbRange / 20.0f), 1);

		label = new LabelRenderer(halfMargin * 8, margin, -12 + "", false, false);
		paint.setTextSize(label.textSize);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		s = "" + windowBits * -1;
		canvas.drawText(s, halfMargin * 2, plotHeight, paint);
		canvas.drawText("  0", halfMargin * 2, topMargin + graphHeight / 2 + margin / 2, paint);
		s = "" + windowBits;
		canvas.drawText(s, halfMargin * 2, topMargin + margin, paint);
		
		dirty = false;
		hasData = false;
	}
	
	/**
	 * visibleCount changes only when doUpdate is set and peak is positive: peak 100 at zoom 4
	 * shows 400 values, capped at sampleCount. keepZoom false clears the graph and draws magenta;
	 * true draws yellow over the old trace.
	 */
	public final void draw(Boolean keepZoom, Boolean doUpdate) {
		if (doUpdate && peak > 0)
			visibleCount = (int)Math.min(peak * zoom, sampleCount);
		
		if (keepZoom == false) {
			graphCanvas.drawColor(Color.BLACK);
			paint.setColor(Color.rgb(255, 0, 255));
			canvas.drawBitmap(graphBitmap, leftMargin, topMargin, paint);
		} else
			paint.setColor(Color.YELLOW);

		lastX = -1;
		lastY = -1;
		float value;
		boolean pastLast = true;
		int x, y, zeroPos = graphHeight / 2;
		
		// Plus and minus gainLinear span the graph height: gain 4096 and height 347 give about
		// 0.042 pixels per unit around row 173.
		scale = (float) graphHeight / (gainLinear * 2);

		if (visibleCount <= 0)
			return;

		xStep = (float) graphWidth / visibleCount;
		paint.setStrokeWidth(0);

		for (cursor = 0; cursor < visibleCount; cursor++) {
			x = (int) (cursor * xStep);
			// With more values than columns, only the first value landing on each x is drawn.
			if (x < 0 || x >= graphWidth || x <= lastX)
				continue;

			if (logScale == true) {
				if (values[cursor] == 0)
					value = 0;
				else
					value = (float) Math.log10(Math.abs(values[cursor]));
				if (values[cursor] < 0)
					value = -value;
			} else {
				value = values[cursor];
			}

			// Rows grow downward, so positive values plot above zeroPos, then are clamped to the
			// graph.
			y = (int) (zeroPos - value * scale);
			y = Math.min(y, graphHeight - 1);
			y = Math.max(y, 0);

			if (pastLast == false) {
				if (x != lastX || y != lastY) {
					graphCanvas.drawLine(lastX, lastY, x, y, paint);
				}
			}

			pastLast = false;
			lastX = x;
			lastY = y;
		}

		canvas.drawBitmap(graphBitmap, leftMargin, topMargin, paint);
	}
}
