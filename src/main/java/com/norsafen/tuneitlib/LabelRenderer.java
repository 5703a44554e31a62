/*
 * Renders one string, centred, onto a fixed-size ARGB bitmap. The constructor sets the default
 * colours (red text on black, with a white outline) and the weight and antialiasing, then calls
 * fitTextSize to find the largest size that fits. drawText repaints the same bitmap with that size
 * and the measured vertical placement. The Canvas, Paint and bitmap are created once and reused on
 * each drawText call.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public final class LabelRenderer {
	int width;
    int height;
    public float textSize;
    public int textHeight;
    public int glyphWidth;
    int baselineY;
    Boolean tightFit;
    public int backgroundColor;
    public int textColor;
    public int outlineColor;
    Paint paint;
    Canvas canvas;
    public Boolean outlined;
    public Bitmap bitmap;
    
	public LabelRenderer(int fromWidth, int fromHeight, String text, Boolean bold, Boolean outline) {
        height = fromHeight;
        width = fromWidth;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint();            
        textColor = android.graphics.Color.RED;
        backgroundColor = android.graphics.Color.BLACK;
        outlined = outline;
        outlineColor = android.graphics.Color.WHITE;
        canvas.drawColor(backgroundColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // Antialiasing is on only for plain text that is not outlined; bold or outlined labels
        // draw with hard edges.
        if (!bold && !outlined)
        {
        	paint.setAntiAlias(true);
        }
        if (bold)
        {
        	paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // tightFit is set only by fitTextSize, and only for non-empty text, so drawText depends on
        // a non-empty string here.
        fitTextSize(text);
	}
	
	public final void drawText(String text)
    {
        // Filling with the background first erases the previous label.
        canvas.drawColor(backgroundColor);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // The baseline sits 59% of the spare height above the bottom: for height 100 and
        // textHeight 50 it is 100 - (int)(50 * 0.59) = 71.
        baselineY = height - (int)((height - textHeight) * 0.59);
        if (tightFit)
        {
        	// When the text is nearly as tall as its point size, the baseline rises a further
        	// fifth of the text height: 71 - 10 = 61 in the example above.
        	baselineY -= (int)(0.2 * textHeight);
        	
        }
        canvas.drawText(text, width / 2, baselineY, paint);
        if (outlined)
        {
        	// The outline covers only the bottom and right edges, with the corner pixel set
        	// explicitly.
        	paint.setColor(outlineColor);
        	paint.setStrokeWidth(0);
        	canvas.drawLine(0, height -1, width - 1, height - 1, paint);
        	canvas.drawLine(width -1, 0, width - 1, height - 1, paint);
        	bitmap.setPixel(width - 1, height - 1, outlineColor);
        }
    }
    
    // Grows the text size until the text fills 90% of the bitmap's width or height.
    public final void fitTextSize(String text)
    {
        int textLength = text.length();
        // Empty text leaves every measured field as it was.
        if (textLength == 0)
        {
            return;
        }
        Rect bounds = new Rect();
        bounds.set(0, 0, 0, 0);
        int lastTextWidth = 0;
        int lastTextHeight = 0;
        float guess = 1.0f;
        int textWidth = 0;
        textHeight = 0;
        int maxTextWidth = (int)(width * 0.9f);
        int maxTextHeight = (int)(height * 0.9f);
        while (textWidth < maxTextWidth)
        {
            if (textHeight >= maxTextHeight)
            {
                break;
            }
            lastTextWidth = textWidth;
            lastTextHeight = textHeight;
            guess += 1.0f;
            paint.setTextSize(guess + 1.0f);
            paint.getTextBounds(text, 0, textLength, bounds);
            textWidth = bounds.width();
            textHeight = bounds.height();
        }
        // Each step measures at guess + 1, so the final guess is the size the previous step
        // measured at. It matches lastTextWidth and lastTextHeight, the last measures within both
        // limits.
        textSize = guess;
        glyphWidth = lastTextWidth / textLength;
        textHeight = lastTextHeight;
        // Example: textSize 30 and textHeight 26 give 4 / 26 ≈ 0.15, which is under 0.2, so
        // tightFit is true.
        tightFit =  (textSize - textHeight) / (float) textHeight < 0.2;
    }

}
