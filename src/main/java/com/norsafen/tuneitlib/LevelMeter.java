/*
 * Draws a level bar into an owned bitmap: a red bar runs left or right of the centre line by
 * width*level pixels, over a green grid with a yellow centre line and a white bottom and right
 * edge. setLevel repaints only when the bar length changes and returns whether it did, so callers
 * can skip unchanged frames.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class LevelMeter {
	public Bitmap bitmap;
	public int gridSpacing;
	int height, width, centerX, minBar;
	int[] history;
	Canvas canvas;
	Paint paint;

	public LevelMeter(int meterWidth, int meterHeight, int levelHistory) {
		int i;
		
		height = meterHeight;
		width = meterWidth;
		history = new int[levelHistory];
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();

		canvas.drawColor(Color.BLACK);
		for (i=0; i<levelHistory; i++)
			history[i] = -999;

		// For width 201 the grid falls every 20 pixels, the centre is at x 100, and minBar is 2,
		// since 20/20 is below that floor.
		gridSpacing = (width - 1)/10;
		centerX = (width - 1)/2;
		minBar = (int) Math.max(2, gridSpacing / 20.0f);
		setLevel(0);
	}

	public final Boolean setLevel(float level) {
		int i, newBar = -1;
		Boolean redraw = false;

		if (level < -1.0f)
			newBar = 0;
		else
			newBar = (int)(width * level);

		// Any bar shorter than minBar, negative ones included, becomes +minBar; levels below -1
		// end up here too.
		if (Math.abs(newBar) < minBar)
			newBar = minBar;

		if (newBar != history[0]) {
			history[0] = newBar;
	
			canvas.drawColor(Color.BLACK);
			paint.setColor(Color.RED);

			if (newBar < 0)
				canvas.drawRect(centerX+newBar, 0, centerX+minBar, height, paint);
			else
				canvas.drawRect(centerX-minBar, 0, centerX+newBar, height, paint);

			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(2);
			
			for (i = gridSpacing; i < width-1; i += gridSpacing)
				canvas.drawLine(i, 0, i, height-1, paint);

			paint.setColor(Color.YELLOW);
			canvas.drawLine(centerX, 0, centerX, height-1, paint);

			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0);
			canvas.drawLine(0,  height-1, width-1, height-1, paint);
			canvas.drawLine(width-1,  0, width-1, height-1, paint);
			bitmap.setPixel(width-1, height-1, Color.WHITE);
			redraw = true;
		}

		return redraw;
	}
}
