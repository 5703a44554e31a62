/*
 * Draws a piano keyboard of a set number of octaves into the fixed-size bitmap frame, with octave
 * numbers above it and at most one highlighted key. configure computes key sizes and a centred
 * layout, allocates the drawing surfaces and clears the selection. setSelected stores a note and
 * mode and redraws only when they change. draw scrolls by whole octaves to bring the selected note
 * into view and repaints frame, which callers then read.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class KeyboardView {

    public int width;
    public int height;
    int labelWidth;
    int baseOctave;
    int topOctave;
    int originX;
    int originY;
    int keyWidth;
    int blackKeyWidth;
    int keyHeight;
    int blackKeyHeight;
    int selectedNote;
    int lastSelectedNote;
    int baseMidi;
    char lastMode;
    int highlightColor;
    int scrollMidi;
    int numOctaves;
    int numKeys;
    int numWhiteKeys;
    /**
     * Indexed by MIDI number modulo 12, with 0 as C: whiteIndex gives the white-key column within
     * the octave, and isWhiteKey is 1 for white keys.
     */
    int[] whiteIndex = {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6};
    int[] isWhiteKey = {1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1};

    int[] majorSteps = {0, 2, 4, 5, 7, 9, 11};
    int[] accidentalShift = {1, 0, -1, 1, 0, 0, -1};

    public Bitmap frame;
    Canvas frameCanvas;
    Bitmap keyBitmap;
    Canvas keyCanvas;
    Paint paint;
    LabelRenderer label;
    Boolean showLabels;
    Temperament temperament;
    char mode; // 'C' clears the highlight, 'T' and 'P' pick its colour
    Boolean needsRedraw;
    Boolean changed;
    int canvasWidth;
    int viewHeight;
    float tuningScale;

    public KeyboardView(int viewWidth, int viewHeight, Temperament specifiedTemperament, int baseMidi, int displayOctaves, Boolean displayTwoLabels, float scale) {
        width = viewWidth;
        height = viewHeight;
        tuningScale = scale;
        temperament = specifiedTemperament;
        showLabels = displayTwoLabels;
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frame);
        paint = new Paint();

        frameCanvas.drawColor(Color.LTGRAY);

        // configure has to run here because it creates keyBitmap, keyCanvas and label, which draw
        // uses.
        configure(baseMidi, displayOctaves);
    }

    // X position of a key relative to the first displayed note
    private int keyX(int note) {
        // Offset from the first shown C; a note below it is placed as if it were 60 semitones in.
        // With keyWidth 20 and blackKeyWidth 14, offset 4 (E) gives x 40, and offset 1 (C#) gives
        // 20 - 7 = 13, which centres the black key on the first white-key boundary.
        int midiOffset = note - scrollMidi;
        if (midiOffset < 0) midiOffset = 60;
        return 7 * (midiOffset / 12) * keyWidth + whiteIndex[midiOffset % 12] * keyWidth + (isWhiteKey[midiOffset % 12] == 0 ? keyWidth - blackKeyWidth / 2 : 0);
    }

    private void draw() {
        int left;
        int right;
        int blackKeyTop;
        int bottom;
        int whiteKeyTop;
        int whiteKeyBottom;

        highlightColor = Color.RED;
        topOctave = baseOctave;

        // Example: baseOctave 4 with one octave shows MIDI 60 to 71. Note 75 gives (75 - 71) / 12
        // + 1 = 1, so topOctave becomes 5 and keys 72 to 83 are shown.
        if (selectedNote >= 0) {
            if (selectedNote > (baseMidi + numKeys) - 1) {
                topOctave += ((selectedNote - ((baseMidi + numKeys) - 1)) / 12) + 1;
            }
            if (selectedNote < baseMidi) {
                topOctave -= ((baseMidi - selectedNote) / 12) + 1;
            }
        }

        // Octave n starts at MIDI 12 * (n + 1), so octave 4 gives 60.
        scrollMidi = 12 * (topOctave + 1);
        frameCanvas.drawColor(Color.LTGRAY);
        if (mode == 'T') {
            highlightColor = Color.RED;
        }
        if (mode == 'P') {
            highlightColor = Color.YELLOW;
        }
        keyCanvas.drawColor(Color.WHITE);

        // The scroll above was already computed from the note before this line clears it.
        if (mode == 'C') {
            // Clear mode shows no highlighted key
            selectedNote = -1;
        }

        // A white key is highlighted first so the black keys drawn afterwards cover it
        if (selectedNote > 0 && isWhiteKey[selectedNote % 12] == 1) {
            left = keyX(selectedNote);
            right = keyWidth + left;
            // The highlight is a band keyWidth tall at the bottom of the key.
            whiteKeyTop = viewHeight - 1 - keyWidth;
            whiteKeyBottom = keyHeight;
            paint.setColor(highlightColor);
            keyCanvas.drawRect(left, whiteKeyTop, right, whiteKeyBottom, paint);
        }

        paint.setColor(Color.BLACK);
        for (int i = 1; i < numWhiteKeys; i++) {
            keyCanvas.drawLine(i * keyWidth, 0, i * keyWidth, viewHeight - 1, paint);
        }

        // i % 12 indexes the tables directly because scrollMidi is a multiple of 12. Black keys
        // are drawn after the separators so that they cover them.
        for (int i = scrollMidi; i < scrollMidi + numKeys; i++) {
            if (isWhiteKey[i % 12] == 0) {
                left = keyX(i);
                right = left + blackKeyWidth;
                blackKeyTop = 0;
                bottom = blackKeyHeight;
                paint.setColor(Color.BLACK);
                keyCanvas.drawRect(left, blackKeyTop, right, bottom, paint);

                if (i == selectedNote) {
                    blackKeyTop = bottom - keyWidth;
                    paint.setColor(highlightColor);
                    keyCanvas.drawRect(left, blackKeyTop, right, bottom, paint);
                }
            }
        }

        // Draw lines along the bottom and right edges of the keyboard
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(1);
        keyCanvas.drawLine(0, viewHeight - 1, canvasWidth - 1, viewHeight - 1, paint);
        keyCanvas.drawLine(canvasWidth - 1, 0, canvasWidth - 1, viewHeight - 1, paint);
        frameCanvas.drawBitmap(keyBitmap, originX, originY, paint);

        label.textColor = Color.YELLOW;

        for (int i = 0; i < numOctaves; i++) {
            String name = ("" + (topOctave + i));
            left = originX + (i * 7) * keyWidth;
            label.drawText(name);
            frameCanvas.drawBitmap(label.bitmap, left, originY - 3 - labelWidth, paint);
        }

        // These are remembered so setSelected can skip repeat calls.
        lastSelectedNote = selectedNote;
        lastMode = mode;
    }

    public final void setSelected(int midiNote, char displayMode) {
        // Nothing is redrawn when the note and mode repeat, or when no note (-1) arrives after
        // mode 'C' or 'P'; in those cases the frame stays as last drawn.
        if (((midiNote == lastSelectedNote) && (displayMode == lastMode)) || ((midiNote == -1) && ((lastMode == 'C') || (lastMode == 'P')))) {
            return;
        }
        selectedNote = midiNote;
        mode = displayMode;
        needsRedraw = true;
        changed = false;
        draw();
    }

    /**
     * midiNote is used as an octave number: 4 gives baseMidi 12 * (4 + 1) = 60.
     */
    public final void configure(int midiNote, int octaves) {
        changed = needsRedraw = false;
        topOctave = midiNote;
        baseOctave = midiNote;
        numOctaves = octaves;
        numKeys = octaves * 12;
        numWhiteKeys = octaves * 7;
        baseMidi = scrollMidi = 12 * (baseOctave + 1);
        labelWidth = (int) (tuningScale * 12.0f);

        // Example: width 1000, height 500, two octaves and tuningScale 2 give labelWidth 24 and
        // keyWidth (int)(970 / 14) = 69. maxHeight is 451, the height ratio is capped at 6, and
        // keyHeight is 414, so keys are never taller than six key widths.
        keyWidth = (int) ((width * 0.97f) / numWhiteKeys);
        float maxHeight = (int) (height * 0.95f) - labelWidth;
        float maxHeight2 = Math.min(6.0f, maxHeight / keyWidth);
        keyHeight = (int) Math.min(maxHeight, keyWidth * maxHeight2);
        blackKeyWidth = (int) (keyWidth * 0.7);
        blackKeyHeight = (int) (keyHeight * 0.6);
        // The keys, plus one keyWidth of label space, are centred. With the numbers above, originX
        // is 17 and originY is 8 + 69 = 77.
        originX = (width - (keyWidth * numWhiteKeys)) / 2;
        originY = ((height - (keyHeight + keyWidth)) / 2) + keyWidth;
        canvasWidth = (keyWidth * numWhiteKeys) + 1;
        viewHeight = keyHeight + 1;
        keyBitmap = Bitmap.createBitmap(canvasWidth, viewHeight, Bitmap.Config.ARGB_8888);
        keyCanvas = new Canvas(keyBitmap);
        label = new LabelRenderer(labelWidth, labelWidth, "1", false, false);

        changed = needsRedraw = false;

        lastSelectedNote = -1;
        selectedNote = -1;
        lastMode = mode = 'C';

        draw();
    }
}
