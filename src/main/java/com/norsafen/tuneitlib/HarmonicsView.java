/*
 * Builds the static frame of a harmonics table in an off-screen ARGB bitmap: a title, column
 * headers, and one blank row per harmonic. The columns are P, note, frequency, offset, a strobe or
 * cents meter, and dB. The constructor derives row height and column edges from the canvas size
 * and display density. It then creates a LabelRenderer for each text column, plus a SpectrumBitmap
 * or LevelMeter and a ScaleBitmap, and stamps their blank bitmaps into every row. It also fills
 * the per-row arrays of previous values with start markers and keeps all row and column
 * coordinates in fields.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class HarmonicsView {
    public Bitmap bitmap;
    Temperament tuningData;
    TunerSettings config;
    float[] prevLevel;
    float[] prevStrength;
    Canvas canvas;
    Paint paint;
    float[] targetValues;
    int rowCount;
    int rowHeight;
    int barHeight;
    int topY;
    int baseY;
    int pColumnX;
    int pColumnEnd;
    int noteColumnX;
    int noteColumnEnd;
    int hzColumnX;
    int hzColumnEnd;
    int offsetColumnX;
    int offsetColumnEnd;
    int strobeColumnX;
    int strobeColumnEnd;
    int dbColumnX;
    int dbColumnEnd;
    int titleY;
    LabelRenderer labelText;
    int inharmonicX;
    int inharmonicRight;
    int subHeaderY;
    int headerTop;
    int footerY;
    Boolean showInharmonicity;
    LabelRenderer inharmonicLabel;
    LabelRenderer pColumnLabel;
    LabelRenderer noteLabel;
    LabelRenderer hzLabel;
    LabelRenderer offsetLabel;
    int stepCount;
    SpectrumBitmap strobeView;
    LevelMeter centsView;
    int colorMode;
    ScaleBitmap dbView;
    int rowY;
    int[] prevNote;
    int prevIndex;
    int[] rowColor;
    int[] prevOctave;
    float[] prevCents;
    int[] rowState;
    int[] prevStrobe;
    int prevRowIndex;
    int maxCents;
    int[] prevHz;
    int lastReading;
    int[] prevHarmonic;

    /**
     * settings supplies the row count and display options. data supplies a per-row offset in
     * offsetCents, which must have at least rowCount entries.
     */
    public HarmonicsView(int canvas_width, int canvas_height, Temperament data, TunerSettings settings, float displayDensity) {

        tuningData=data;
        config=settings;

        rowCount=config.harmonicCount;

        // These per-row arrays are sized to config.harmonicCount, which can exceed rowCount once
        // the minimum-height check below drops rows; only the first rowCount entries are set here.
        prevLevel=new float[rowCount];
        prevStrength=new float[rowCount];
        targetValues = new float[rowCount];

        prevNote=new int[rowCount];
        rowColor=new int[rowCount];
        prevOctave=new int[rowCount];
        prevCents=new float[rowCount];
        rowState=new int[rowCount];
        prevStrobe=new int[rowCount];
        prevHz=new int[rowCount];
        prevHarmonic=new int[rowCount];

        showInharmonicity=config.fineTuning;
        if (showInharmonicity)
            stepCount=10;
        else
            stepCount=1;

        colorMode=config.sensitivityDb;

        bitmap = Bitmap.createBitmap(canvas_width, canvas_height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        canvas.drawColor(Color.LTGRAY);
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        // The extra 1.5 rows leave room for the title and header line: height 600 with 8 harmonics
        // gives 600 / 9.5 = 63.
        rowHeight=(int)(canvas_height/(rowCount+1.5));

        // Check, if we have minimum row Height
        while (rowHeight<=10) {
            rowCount=rowCount-1;
            rowHeight=(int)(canvas_height/(rowCount+1.5));
        }

        // Center vertically
        int offset=(int)((canvas_height-((rowCount+1.5)*rowHeight))/2.0);

        // Find size of the bars.
        barHeight=(int)(rowHeight-3.0f * displayDensity);

        /* Set up vertical borders for bars rows */
        topY=canvas_height-offset-(rowHeight*(rowCount-1));
        baseY=topY-barHeight;

        // Find column boundaries

        // Total width in character units
        double widthInChars = 36.5;

        // Spacing between columns
        int columnGap = (int) (displayDensity * 2.0f);
        // Seven gaps are reserved, five between the six columns plus two edges, but centering
        // subtracts only the five inner gaps. With density 2 and width 800, gaps are 4, charWidth =
        // 772 / 36.5 = 21 and the left edge is (800 - 766 - 20) / 2 = 7.
        int extraSpace = columnGap * 7; // 7 with boundaries

        // Find average char width
        int charWidth = (int) ((canvas_width - extraSpace)/widthInChars);

        // Center the columns horizontally
        int firstColumnX = (canvas_width - (int) (widthInChars * charWidth) - 5 * columnGap) / 2;

        // Column widths in characters are 1.5, 3, 7, 5, 10 and 10, which sum to the 36.5 used for
        // charWidth.
        pColumnX = firstColumnX;

        // P column
        pColumnEnd = pColumnX + (int) (charWidth * 1.5);

        // Note column
        noteColumnX = pColumnEnd + columnGap;

        noteColumnEnd = noteColumnX + 3 * charWidth;

        // Freq column

        hzColumnX = noteColumnEnd + columnGap;

        hzColumnEnd = hzColumnX + 7 * charWidth;

        // Offset column
        offsetColumnX = hzColumnEnd + columnGap;

        offsetColumnEnd = offsetColumnX + 5 * charWidth;

        // Strobe column
        strobeColumnX = offsetColumnEnd + columnGap;

        strobeColumnEnd = strobeColumnX + 10 * charWidth;

        // dB column
        dbColumnX = strobeColumnEnd + columnGap;

        dbColumnEnd = dbColumnX + 10 * charWidth;

        // Draw title

        titleY = offset + rowHeight;
        // This renderer supplies only its textSize and textHeight. The title itself is drawn
        // straight onto the canvas with paint.
        labelText = new LabelRenderer(canvas_width / 4, rowHeight, "Harmonics ", false, false);
        paint.setTextSize(labelText.textSize);
        canvas.drawText("Harmonics", firstColumnX, titleY, paint);

        // Inharmonicity number column
        inharmonicX = dbColumnEnd - 7 * charWidth;
        inharmonicRight = dbColumnEnd;

        // subHeaderY and headerTop bound the inharmonicity cell, which runs from one title text
        // height above the title baseline to 2 density units below it.
        subHeaderY = (int)(titleY + 2.0f * displayDensity);
        headerTop = titleY - labelText.textHeight;

        // Column headers

        int fontSize = (int) Math.max(barHeight * 0.7f, 8.0f * displayDensity);
        int fontSize2 = (int) Math.min(barHeight * 0.7f, fontSize);
        // labelText is replaced to size the header text. Its glyphWidth also places the
        // InHarmonicity heading 14 glyphs left of inharmonicX.
        labelText = new LabelRenderer(3 * charWidth, fontSize2, "Note", false, false);
        paint.setTextSize(labelText.textSize);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        // The header baseline sits just above the first bar row: baseY 102 at density 2 gives 102
        // - (int) 4.5 = 98.
        footerY = baseY - (int) (2.0f * displayDensity + 0.5f);

        if (config.inharmonic) canvas.drawText("InHarmonicity", inharmonicX - 14 * labelText.glyphWidth, titleY, paint);
        canvas.drawText("P", pColumnX, footerY, paint);
        canvas.drawText("Note", noteColumnX, footerY, paint);
        canvas.drawText("Hz", (hzColumnEnd - 4 * charWidth), footerY, paint);
        canvas.drawText("Offset", (offsetColumnX),footerY, paint);

        // The strobe header is centred and then moved two characters left. Without a strobe, the
        // column shows 0 at its exact centre.
        if (config.strobeMode>0)
            canvas.drawText("Strobe", strobeColumnX + (strobeColumnEnd - strobeColumnX) / 2-2 * charWidth, footerY, paint);
        else
            canvas.drawText("0", strobeColumnX + (strobeColumnEnd - strobeColumnX) / 2, footerY, paint);

        canvas.drawText("dB", (dbColumnX), footerY, paint);

        // Each cell renderer is one pixel wider than its column span, since both edges are
        // counted. Each gets a sample string as long as the column's whole character units.
        inharmonicLabel=new LabelRenderer(inharmonicRight-inharmonicX+1, subHeaderY-headerTop, "1", true, true);
        pColumnLabel=new LabelRenderer(pColumnEnd-pColumnX+1,barHeight,"1",true,true);
        noteLabel=new LabelRenderer(noteColumnEnd-noteColumnX+1,barHeight,"123",true,true);
        hzLabel=new LabelRenderer(hzColumnEnd-hzColumnX+1,barHeight,"1234567",true,true);
        offsetLabel=new LabelRenderer(offsetColumnEnd-offsetColumnX+1,barHeight,"12345",true,true);
        // Only one of strobeView and centsView is created, chosen by strobeMode > 0 as in the row
        // loop below; the other stays null.
        if (config.strobeMode>0)
            strobeView=new SpectrumBitmap(strobeColumnEnd-strobeColumnX+1, barHeight, config.strobeMode, config.harmonicCount);
        else
            centsView=new LevelMeter(strobeColumnEnd-strobeColumnX+1, barHeight, config.harmonicCount);
        dbView=new ScaleBitmap(dbColumnEnd-dbColumnX+1,barHeight);
        // The P cell takes the Note cell's text size and height, so both columns use one font.
        pColumnLabel.textSize=noteLabel.textSize;
        pColumnLabel.textHeight=noteLabel.textHeight;

        // Drawing an empty string produces the blank cell bitmaps that the loop below copies into
        // every row.
        inharmonicLabel.drawText("");
        if (config.inharmonic) canvas.drawBitmap(inharmonicLabel.bitmap,inharmonicX,headerTop,paint);
        pColumnLabel.drawText("");
        noteLabel.drawText("");
        hzLabel.drawText("");
        offsetLabel.drawText("");
        dbView.clear();

        // rowY is reused here as the row position. Each row's previous-value slots start at -1 or
        // -99, rowColor starts at colorMode, and targetValues takes the temperament's offset for
        // that index.
        for (int i=0; i<rowCount; i++) {
            rowY = baseY + rowHeight * i;
            canvas.drawBitmap(pColumnLabel.bitmap, pColumnX, rowY, paint);
            canvas.drawBitmap(noteLabel.bitmap, noteColumnX, rowY, paint);
            canvas.drawBitmap(hzLabel.bitmap, hzColumnX, rowY, paint);
            canvas.drawBitmap(offsetLabel.bitmap, offsetColumnX, rowY, paint);
            if (config.strobeMode>0)
                canvas.drawBitmap(strobeView.bitmap, strobeColumnX, rowY, paint);
            else
                canvas.drawBitmap(centsView.bitmap, strobeColumnX, rowY, paint);
            canvas.drawBitmap(dbView.bitmap, dbColumnX, rowY, paint);
            prevNote[i]=-1;
            prevHz[i]=-99;
            prevOctave[i]=-99;
            prevLevel[i]=-1.0f;
            prevCents[i]=-99;
            rowState[i]=0;
            prevStrobe[i]=-99;
            prevStrength[i]=-1.0f;
            rowColor[i]=colorMode;
            prevHarmonic[i]=-99;
            targetValues[i]=tuningData.offsetCents[i];
        }
        prevIndex=-99;
        prevRowIndex=-1;
        maxCents=99;
        lastReading=-999;

    }
}
