/*
 * Keeps a black bitmap of the given size with a white one-pixel border along its bottom and right
 * edges; clear repaints it all black, border included.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class ScaleBitmap {
	public Bitmap bitmap;
	int width, height;
	Canvas canvas;
	Paint paint;
	
	public ScaleBitmap(int w, int h) {
		height = h;
		width = w;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();

		canvas.drawColor(Color.BLACK);
		clear();

		paint.setColor(Color.BLACK);
		canvas.drawRect(0, 0, (int)(0.0f * width), height, paint);

		// White border on the bottom and right edges
		paint.setColor(Color.WHITE);
		// A stroke width of 0 draws hairlines one pixel wide.
		paint.setStrokeWidth(0);
		canvas.drawLine(0,  height-1, width-1, height-1, paint);
		canvas.drawLine(width-1,  0, width-1, height-1, paint);
		bitmap.setPixel(width-1, height-1, Color.WHITE);
	}

	public final void clear() {
		canvas.drawColor(Color.BLACK);
	}
}
