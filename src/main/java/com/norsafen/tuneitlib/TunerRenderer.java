/*
 * Draws a tuner display into an ARGB bitmap that callers read through the public bitmap field. The
 * constructor picks one of two layouts from the tuning table and sizes two LabelRenderer strips
 * for it. drawStrings then paints either one large note name with an info line below, or one row
 * per string with its name and a note-and-frequency label beside it, highlighting the active
 * string. Note data comes from the TuningTable; frequencies and note labels come from the
 * Temperament.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Locale;

public final class TunerRenderer {
    int width;
    int height;
    public Bitmap bitmap;
    Canvas canvas;
    Paint paint;
    TuningTable tuning;
    Temperament calc;
    int stringCount = 6;
    int selectedString;
    // 0: single note with details, 1: one row per string
    int mode = 1;
    /**
     * Top of the note strip being drawn; in the row layout it restarts at topMargin and moves down
     * by rowHeight per string.
     */
    int currentY;
    int leftX;
    int rightX;
    /**
     * Right end of the note strip; in the row layout the info strip starts just after it, at
     * labelX.
     */
    int rightEdge;
    int labelX;
    int labelY;
    int rowHeight;
    int stripHeight;
    int topMargin;
    int bottomY;
    int startY;
    LabelRenderer noteLabel;
    LabelRenderer infoLabel;

    /**
     * minRowHeight is a floor on the computed row height. Example of the fallback: height 50 with
     * 6 strings leaves 8 pixels per row, so mode becomes 0.
     */
    public TunerRenderer(int width, int height, TuningTable tuning, Temperament calc, float minRowHeight) {
        this.width = width;
        this.height = height;
        this.tuning = tuning;
        selectedString = -1;
        this.calc = calc;
        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(0xffcccccc);
        mode = this.tuning.currentTuning;
        stringCount = this.tuning.stringCount;
        // fall back to the single note layout when the rows would be too small
        if (mode == 1 && this.height / stringCount < 10)
            mode = 0;
        if (mode == 0) {
            // Single note layout: rows are at least a fifth of the height, the note strip runs
            // from currentY down to two rows above the bottom, and the info line sits below it.
            // Example: height 500 gives rowHeight 100, a strip from 50 to 300, and the info line
            // from 350 to 450.
            rowHeight = (int) (Math.max(this.height * 0.2, minRowHeight));
            leftX = (int) (this.width * 0.1);
            rightEdge = (int) (this.width * 0.9);
            currentY = (int) (this.height * 0.1);
            stripHeight = this.height - rowHeight * 2;
            noteLabel = new LabelRenderer(rightEdge - leftX + 1, stripHeight - currentY + 1, "ABCDEfghijklmno",true, true);
            noteLabel.textColor = 0xffffffff;
            noteLabel.backgroundColor = 0xff000000;
            labelX = 0;
            rightX = this.width;
            labelY = stripHeight + rowHeight / 2;
            bottomY = (this.height - rowHeight / 2);
            infoLabel = new LabelRenderer(this.width, bottomY - labelY + 1, "partial=1  Offset=0.5  expected frequency=440.5", false, false);
            infoLabel.textColor = 0xff000000;
            infoLabel.backgroundColor = 0xffcccccc;
            return;
        }
        // Row layout: the height is split into stringCount + 1 rows starting 10% down, so height
        // 700 with 6 strings gives rows of 100. The note strip spans 15% to 70% of the width and
        // the info strip the rest up to 85%.
        rowHeight = (int) (Math.max(this.height / (stringCount + 1), minRowHeight));
        leftX = (int) (this.width * 0.15);
        rightEdge = (int) (this.width * 0.7);
        topMargin = (int) (this.height * 0.1);
        noteLabel = new LabelRenderer(rightEdge - leftX + 1, rowHeight, "ABCDEfghijklmno", true, true);
        noteLabel.textColor = 0xffffffff;
        noteLabel.backgroundColor = 0xff000000;
        labelX = rightEdge + 1;
        rightX = (int) (this.width * 0.85);
        startY = topMargin;
        infoLabel = new LabelRenderer(rightX - labelX + 1, rowHeight, "Bb3 1234Hz", true, true);
        infoLabel.textColor = 0xffcccccc;
        infoLabel.backgroundColor = 0xff000000;
    }

    /**
     * Renders into the info label's bitmap and copies it to labelX, labelY, so the caller
     * positions a row by setting labelY first.
     */
    private void drawInfoText(String text) {
        infoLabel.drawText(text);
        canvas.drawBitmap(infoLabel.bitmap, labelX, labelY, paint);
    }

    /**
     * Codes 0 to 3 select grey, red, yellow or magenta text; any other code keeps the previous
     * color. In the single note layout the text size is refit, with two spare characters, on every
     * call.
     */
    private void drawNoteLabel(String text, int color) {
        switch (color) {
            case 0:
                noteLabel.textColor = 0xffcccccc;
                break;
            case 1:
                noteLabel.textColor = 0xffff0000;
                break;
            case 2:
                noteLabel.textColor = 0xffffff00;
                break;
            case 3:
                noteLabel.textColor = 0xffff00ff;
                break;
            default:
                break;
        }
        if (mode == 0)
            noteLabel.fitTextSize(text + "XX");
        noteLabel.drawText(text);
        canvas.drawBitmap(noteLabel.bitmap, leftX, currentY, paint);
    }

    /**
     * Remembers the string to highlight and redraws at once with color 0.
     */
    public final void setSelectedString(int pos) {
        selectedString = pos;
        drawStrings(pos, 0);
    }

    /**
     * tuningPtr is the string to highlight, negative for none. In the single note layout a
     * negative value falls back to selectedString. When both are negative, the note name is empty
     * and the info line reads Automatic Custom Tuning.
     */
    public final void drawStrings(int tuningPtr, int color) {
        if (mode == 0) {
            String noteName = "";
            String info = "";
            if (tuningPtr >= 0 || selectedString >= 0) {
                int pos = tuningPtr < 0 ? selectedString : tuningPtr;
                noteName = tuning.noteNames[pos];
                if (tuning.noteStringTable[pos] > 0)
                    info = "Partial=" + tuning.noteStringTable[pos];
                if (tuning.defaultTuning) {

                    // The noteMidiTable value minus 9, taken mod 12, indexes tempOffsets; for
                    // example, 69 gives 60 and index 0. That offset is scaled by 100 and added
                    // only when calc.mode is positive.
                    int baseNote = tuning.noteMidiTable[pos] - 9;

                    int noteMod = baseNote % 12;

                    double offset = tuning.noteFrequencyTable[pos];
                    offset += (calc.mode > 0
                            ? calc.tempOffsets[noteMod % 12] : 0.0F) * 100.0;
                    info = info + "  Offset= " + String.format(Locale.US, "%.1f", offset);
                }
                info = info + "  expected Frequency=" + String.format(Locale.US, "%.1f", calc.freqs[pos]);
            }
            drawInfoText(tuningPtr < 0 && selectedString < 0 ? "Automatic Custom Tuning" : info);
            drawNoteLabel(noteName, color);
            return;
        }
        // Both Y positions restart at the top, so every row is repainted on each call.
        currentY = topMargin;
        labelY = startY;
        for (int i = 0; i < stringCount; i++) {
            String noteX = tuning.noteNames[i];
            // The highlighted row uses the given color, or magenta when color is 0, so it still
            // differs from the grey rows.
            if (i == tuningPtr || i == selectedString)
                if (color == 0)
                    drawNoteLabel(noteX, 3);
                else
                    drawNoteLabel(noteX, color);
            else
                drawNoteLabel(noteX, 0);
            int baseNote = tuning.noteMidiTable[i] - 9;
            drawInfoText(calc.noteLabel(baseNote) + "  " +
                    String.format(Locale.US, "%.1f", calc.freqs[i]) + "Hz");
            currentY += rowHeight;
            labelY += rowHeight;
        }
    }
}
