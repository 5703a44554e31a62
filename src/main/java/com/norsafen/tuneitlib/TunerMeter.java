/*
 * Draws a single-note tuner display into an off-screen ARGB bitmap: note name, octave, frequency
 * and cents boxes above a grid. The grid holds either a scrolling strobe (strobeMode > 0) or a
 * needle meter. The constructor lays out the boxes in one of two arrangements chosen from the
 * aspect ratio, builds a LabelRenderer per box with a shared text size, draws headers and tick
 * labels, and then calls updateDisplay once to blank the boxes. updateDisplay keeps the last drawn
 * note, frequency step and rounded cents in fields and redraws a box only when its value changes,
 * returning whether the bitmap was touched.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

public final class TunerMeter {


    Temperament tuningData;
    public Bitmap bitmap;
    Canvas canvas;
    Paint paint;
    LabelRenderer noteName;
    LabelRenderer centsText;
    LabelRenderer freqText;
    LabelRenderer octaveText;
    Boolean wideLayout;
    int width;
    int height;
    int keyWidth;
    Boolean highPrecision;
    int precisionScale;
    int margin;
    int gridTop;
    int gridLeft;
    int gridRight;
    int gridBottom;
    int gridWidth;
    int gridHeight;
    int strobeMode;
    int centerX;
    LabelRenderer tickLabel;
    int noteTop;
    int noteLeft;
    int noteRight;
    int noteBottom;
    int freqLeft;
    int freqTop;
    int freqBottom;
    int freqRight;
    int centsLeft;
    int centsTop;
    int centsRight;
    int centsBottom;
    int octaveLeft;
    int octaveRight;
    int octaveTop;
    int octaveBottom;
    SpectrumBitmap strobeView;
    LevelMeter needleView;
    int stepCount;
    Boolean forceRedraw;
    int prevState;
    float pitchHz;
    int displayedCents;
    int prevDisplayedCents;
    float deviationCents;
    int prevFreqStep;
    int prevNote;
    int noteIndex;
    float lastDeviation;
    String currentLabel;


    /**
     * harmonicsCount becomes the step count of the meter view. highRes switches the frequency to
     * two decimals and the cents to tenths.
     */
    public TunerMeter(int canvas_width, int canvas_height, Temperament data, int tuning_mode, int harmonicsCount, Boolean highRes, float displayDensity){
        width=canvas_width;
        height=canvas_height;
        stepCount=harmonicsCount;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(Color.LTGRAY);
        tuningData=data;
        strobeMode=tuning_mode;
        highPrecision=highRes;
        if (highPrecision) precisionScale=10; else precisionScale=1;

        // wideLayout is set when width is at most 2.5 times height. At 1000 by 300, 1000 > 750
        // gives false and the boxes share one row; 600 by 300 gives true and a two-row block.
        if (width > 2.5 * height)
            wideLayout = false;
        else
            wideLayout = true;


        // The grid spans ten keyWidth columns centred in 96% of the width. At 1000 by 300:
        // keyWidth = 960 / 10 = 96, gridLeft 20, gridRight 980, centerX 500, margin 22, gridTop
        // 180 and gridBottom 278.
        margin = (int) Math.max(0.075f * height, 1.0f * displayDensity);
        keyWidth = (int) (0.96f * width) / 10;
        gridLeft = (width - 10 * keyWidth) / 2;
        gridRight = gridLeft + 10 * keyWidth;
        gridTop = (int) (0.6 * height);
        gridBottom = height - margin;
        centerX = gridLeft + (gridRight - gridLeft) / 2;

        // The note box takes the left half above the grid. Frequency takes the upper right
        // quarter, and octave and cents split the quarter below it.
        if (wideLayout) {
            noteTop = (int) (margin + 3.0f * displayDensity);
            noteBottom = gridTop - margin;
            noteLeft = gridLeft;
            noteRight = (int) (centerX - 2.0f * displayDensity);
            freqLeft = (int) (centerX + 2.0f * displayDensity);
            freqRight = gridRight;
            freqTop = noteTop;
            freqBottom = noteTop + (noteBottom - noteTop) / 2 - margin / 2;

            centsTop = freqBottom + margin;
            centsLeft = freqLeft + (freqRight - freqLeft) / 2;
            centsLeft = (int) (centsLeft + 2.0f * displayDensity);
            centsRight = freqRight;
            centsBottom = noteBottom;

            octaveTop = centsTop;
            octaveBottom = noteBottom;
            octaveLeft = freqLeft;
            octaveRight = (int) (freqLeft + (freqRight - freqLeft) / 2 - 2.0f * displayDensity);
        } else {
            // All four boxes share one row. At 1000 by 300 the note box spans 20 to 164, octave
            // 165 to 237, cents 404 to 596, and frequency runs from 692 plus 4 density units to
            // 980.
            noteTop = (int) (0.05f * height);
            noteBottom = (int) (gridTop - 0.05 * height);
            noteLeft = centerX - 5 * keyWidth;
            noteRight = (int) (centerX - 3.5 * keyWidth);

            octaveTop = noteTop;
            octaveBottom = noteBottom;
            octaveLeft = noteRight + 1;
            octaveRight = octaveLeft + (noteRight - noteLeft) / 2;

            freqLeft = (int) (centerX + 2 * keyWidth + 4.0f * displayDensity);
            freqRight = centerX + 5 * keyWidth;
            freqTop = noteTop;
            freqBottom = noteBottom;
            centsLeft=centerX-keyWidth;
            centsRight=centerX+keyWidth;
            centsTop=noteTop;
            centsBottom=noteBottom;
        }
        String usStr, usCents,usOctMax;
        // The note sample depends on displayMode. usOctMax is assigned after the if-else, so it is
        // set in both cases.
        if (tuningData.displayMode<=1) usStr = "Ab"; else usStr = "Solb"; usOctMax="1";
        noteName = new LabelRenderer(noteRight - noteLeft + 1, noteBottom - noteTop + 1, usStr, true, true);
        usStr = "1234.1";usCents="111";
        if (highPrecision) {usStr = "1234.11";usCents="111.1";}
        centsText = new LabelRenderer(centsRight - centsLeft + 1, centsBottom - centsTop + 1, usCents, true, true);
        freqText = new LabelRenderer(freqRight - freqLeft + 1, freqBottom - freqTop + 1, usStr, true, true);
        octaveText = new LabelRenderer(octaveRight - octaveLeft + 1, octaveBottom - octaveTop + 1, usOctMax, true, true);

        // Wide layout gives cents, frequency and octave the smaller size of cents and frequency,
        // and leaves the note name at its own size. The other layout gives all four boxes the
        // smallest of cents, frequency and note.
        if (wideLayout) {

            float usTS;
            int usTH;
            if (centsText.textSize<freqText.textSize) {
                usTS = centsText.textSize;
                usTH = centsText.textHeight;
            } else{
                usTS = freqText.textSize;
                usTH = freqText.textHeight;
            }
            centsText.textSize=usTS;
            freqText.textSize=usTS;
            octaveText.textSize=usTS;
            centsText.textHeight=usTH;
            freqText.textHeight=usTH;
            octaveText.textHeight=usTH;

        }else{
            float usTS;
            int usTH;
            usTS=Math.min(Math.min(centsText.textSize, freqText.textSize), noteName.textSize);
            usTH=Math.min(Math.min(centsText.textHeight, freqText.textHeight), noteName.textHeight);
            centsText.textSize=usTS; noteName.textSize=usTS; octaveText.textSize=usTS; freqText.textSize=usTS;
            centsText.textHeight=usTH; noteName.textHeight=usTH; octaveText.textHeight=usTH; freqText.textHeight=usTH;
        }


        // Width and height count both edges, hence the + 1.
        gridWidth=gridRight-gridLeft+1; gridHeight=gridBottom-gridTop+1;
        if (strobeMode>0) {
            strobeView=new SpectrumBitmap(gridWidth, gridHeight,strobeMode , stepCount);
            canvas.drawBitmap(strobeView.bitmap, gridLeft, gridTop, paint);
        } else {
            needleView=new LevelMeter(gridWidth, gridHeight, stepCount);
            canvas.drawBitmap(needleView.bitmap, gridLeft, gridTop, paint);
        }


        // tickLabel supplies the text size and glyph width for headers and tick marks. Its width
        // is the note box width, or the gap between the octave and cents boxes.
        if (wideLayout)
            tickLabel = new LabelRenderer(noteRight - noteLeft, margin, "ABCdefghi", true, false);
        else
            tickLabel = new LabelRenderer(centsLeft - octaveRight, margin, "ABCdefghijk", true, false);


        paint.setTextSize(tickLabel.textSize);
        int charsW=tickLabel.glyphWidth;
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        if (wideLayout) {
            canvas.drawText("Note", noteLeft, noteTop - (int) (2.0f * displayDensity + 0.5f), paint);
            canvas.drawText("Frequency", freqLeft , noteTop - (int) (2.0f * displayDensity + 0.5f), paint);
            canvas.drawText("Octave", octaveLeft , octaveTop - (int) (2.0f * displayDensity + 0.5f), paint);
            canvas.drawText("Cents", centsLeft , centsTop - (int) (2.0f * displayDensity + 0.5f), paint);
        }else {
            // Narrow layout puts headers beside the boxes: Note/Octave and Cents one glyph right
            // of the octave and cents boxes at their bottom, and Hz three glyphs left of the
            // frequency box.
            canvas.drawText("Note/Octave", (octaveRight + charsW), noteBottom, paint);
            canvas.drawText("Hz", (freqLeft -3*charsW), freqTop + margin, paint);
            canvas.drawText("Cents", (centsRight + charsW), noteBottom, paint);
        }


        String[] tickLabels = {"-50", "-40", "-30", "-20", "-10", " 0 ", "+10", "+20", "+30", "+40", "+50"};
        String[] swaras = {"S  ", "T  ", "R  ", "O  ", "B  ", "E  "};


        // The tick text baseline is one tick text height plus about 2 density units below the
        // grid.
        int tickY = gridBottom + tickLabel.textHeight + (int) (2.0f * displayDensity + 0.5f);

        // Strobe mode writes six letters one keyWidth apart, starting 2.3 keys in. Needle mode
        // writes 11 labels, one per key boundary from gridLeft to gridRight, each moved one glyph
        // and a pixel left; labels after the centre move one glyph further left.
        if (strobeMode > 0) {
            int tickX=(int) (gridLeft + 2.3f * keyWidth);
            for (int i=0;i<6;i++){
                canvas.drawText(swaras[i], tickX, tickY, paint);
                tickX=tickX+keyWidth;
            }
        }else{
            int tickX=gridLeft-charsW-1;
            for (int i=0;i<11;i++)
            {
                int offset=i>5?charsW:0;
                offset=tickX+i*keyWidth-offset;
                canvas.drawText(tickLabels[i], offset, tickY, paint);
            }
        }



        // These start values differ from the first call's values. With note -1 the note box is
        // cleared, freqStep is -10 (or -100) against -99, and displayedCents is 0 against -99,
        // so the call below draws every box blank.
        prevState=0;
        prevFreqStep=-99;
        pitchHz=-1.0f;
        displayedCents=0;
        prevDisplayedCents=-99;
        deviationCents=-1.0f;
        prevNote=-99;
        noteIndex=-1;
        lastDeviation=0.0f;
        currentLabel="";


        updateDisplay(-1.0f,0.0f,-1, 0,false);

    }

    /**
     * hz is the measured frequency, and cents is the offset, where 1.0 means 100 cents. note is a
     * note index, or negative for none, and repaint picks the note colour (red at 0). With
     * forceMeters true, the boxes and needle are left untouched and only the strobe step runs, on
     * the stored values; in needle mode such a call returns false.
     */
    public final boolean updateDisplay(float hz, float cents,int note, int repaint, boolean forceMeters) {
        Boolean updated=false;
        forceRedraw=forceMeters;
        if (!forceRedraw){

            noteIndex=note;
            pitchHz = hz;
            deviationCents = cents;

            // Redraw note name and octave only when the note changes.
            if (noteIndex != prevNote) {
                prevNote = noteIndex;
                // A new note also redraws its cents, as the set-up does.
                prevDisplayedCents=-99;
                if (repaint==0){
                    noteName.textColor = Color.RED;
                    octaveText.textColor = Color.RED;
                }else{
                    noteName.textColor = Color.argb(0xff, 200, 0, 100);
                    octaveText.textColor = Color.argb(0xff, 200, 0, 100);
                }
                // Both boxes are cleared first, so a negative note leaves them blank.
                noteName.drawText("");
                octaveText.drawText("");
                if (noteIndex >= 0) {

                    if (tuningData.displayMode==5) noteName.drawText(tuningData.noteLabel(noteIndex)); else noteName.drawText(tuningData.noteName(noteIndex));
                    // The octave is (9 + note) / 12 - 1, so it rises at indexes 3, 15, 27 and so
                    // on. Index 48 gives 57 / 12 - 1 = 3; index 2 gives -1.
                    octaveText.drawText(noteIndex>=0?""+((9+(noteIndex)) / 12 - 1):" ");
                }
                canvas.drawBitmap(noteName.bitmap, noteLeft, noteTop, paint);
                canvas.drawBitmap(octaveText.bitmap, octaveLeft, octaveTop, paint);
                updated=true;
            }
            // freqStep counts tenths of a hertz, or hundredths with highPrecision, so the box is
            // redrawn only when the shown digits can change. 440.25 Hz gives 4402 or 44025.
            int freqStep = (int)(pitchHz * (precisionScale*10));
            if (freqStep != prevFreqStep) {
                prevFreqStep = freqStep;
                freqText.drawText("");
                if (noteIndex >= 0) {
                    if (highPrecision) {
                        // Locale.US keeps a decimal point whatever the device locale.
                        freqText.drawText(String.format(Locale.US,"%.2f",pitchHz));
                    } else {
                        freqText.drawText(String.format(Locale.US,"%.1f",pitchHz));
                    }
                }
                canvas.drawBitmap(freqText.bitmap, freqLeft, freqTop, paint);
                updated = true;
            }
            float roundedCents = deviationCents;
            // Rounds half away from zero to thousandths of the unit, then counts tenths of a cent.
            // Deviation 0.2346 gives (int) 235.1 = 235, then 0.235 * 100 * 10 = 235, drawn as
            // +23.5.
            if (highPrecision){
                if (deviationCents > 0) {
                    displayedCents=(int)(1000.0f*roundedCents+0.5f);
                    roundedCents=(float)(displayedCents*0.001);
                }else {
                    displayedCents=(int)(1000.0f*roundedCents-0.5f);
                    roundedCents=(float)(displayedCents*0.001);
                }
                displayedCents=(int)(roundedCents*100.f*precisionScale);
            }
            else {
                // Rounds half away from zero to whole cents. Deviation -0.237 gives (int)(-23.7 -
                // 0.5) = -24, then -0.24 * 100.1 = -24.024, truncated to -24. The 100.1 factor
                // keeps the product slightly beyond the whole count, so truncation does not fall
                // to the count below when the float roundedCents is a little short of it.
                if (deviationCents > 0) {
                    displayedCents=(int)(100.0f*roundedCents+0.5f);
                    roundedCents=(float)(displayedCents*0.01);
                }else {
                    displayedCents=(int)(100.0f*roundedCents-0.5f);
                    roundedCents=(float)(displayedCents*0.01);
                }
                displayedCents=(int)(roundedCents*100.1f);
            }



            // The cents box and needle redraw only when the rounded value changes. Non-negative
            // values get a + sign, so 0 shows as +0, and 235 with highPrecision shows as +23.5.
            if (displayedCents!=prevDisplayedCents){
                prevDisplayedCents=displayedCents;

                centsText.drawText("");
                if (noteIndex>=0) {
                    String toDraw=highPrecision?(String.format(Locale.US,"%.1f",(float)displayedCents/10.0)):(""+displayedCents);
                    if (displayedCents >= 0)
                        toDraw = "+" + toDraw;
                    centsText.drawText(toDraw);
                }
                canvas.drawBitmap(centsText.bitmap,centsLeft,centsTop ,paint );

                if (strobeMode == 0) {
                    // The needle level is back in the caller's unit: -24 gives -0.24.
                    needleView.setLevel((float)(displayedCents/(precisionScale*100.0)));
                    canvas.drawBitmap(needleView.bitmap,gridLeft,gridTop,paint);
                }
                updated = true;
            }
        }
        if (strobeMode>0){
            boolean frameChanged;
            // Scrolls only when noteIndex is 0 or above and the offset is within ±50 cents; otherwise
            // the strobe runs its own frame animation. With forceMeters set, the values from the
            // previous call are used.
            if  ((noteIndex>=0)&&(Math.abs(deviationCents)<=0.5f)) {
                SpectrumBitmap strobe = strobeView;
                float level = (float)(displayedCents/(precisionScale*100.0));
                strobe.drawBars(level);
                // Scroll speed grows with the offset, direction follows its sign
                float magnitude = Math.abs(100.0f * level);
                // Speed is quadratic in the cent offset: 10 cents gives 5e-05 * 100 + 0.049 =
                // 0.054 of the viewport width per call.
                float step = 5e-05f * magnitude * magnitude + magnitude * 0.0049f;
                float shift = level < 0.0f ? step * -1.0f : step;
                // Adding width keeps the sum positive for a left shift smaller than width, ahead
                // of the modulo. With viewportWidth 200, width 400 and position 390, a shift of
                // 0.054 gives (390 + 410) % 400 = 0, and -0.054 gives (390 + 389) % 400 = 379.
                int position = (strobe.levels[0] + (int) (strobe.viewportWidth * shift + strobe.width)) % strobe.width;
                // When the position is unchanged and barDirty[0] is clear, nothing is copied. A
                // set barDirty[0] forces a copy even at the same position.
                if (position == strobe.levels[0] && !strobe.barDirty[0]) {
                    frameChanged = false;
                } else {
                    // Copy the pattern shifted by position, wrapping around the left edge
                    strobe.bitmap.setPixels(strobe.paddedPixels, 0, strobe.paddedWidth, position, 0, strobe.width - position, strobe.height);
                    // The second copy fills columns 0 to position - 1 from the last position
                    // columns of each padded row. It is skipped at 0, where the first copy already
                    // covers the full width.
                    if (position > 0)
                        strobe.bitmap.setPixels(strobe.paddedPixels, strobe.paddedWidth - position, strobe.paddedWidth, 0, 0, position, strobe.height);
                    strobe.drawFrame();
                    frameChanged = true;
                }
                // levels[0] and barDirty[0] hold slot 0's scroll position and redraw flag between
                // calls.
                strobe.levels[0] = position;
                strobe.barDirty[0] = false;
            } else
                frameChanged=strobeView.clearSlot(0);
            if (frameChanged) {
                canvas.drawBitmap(strobeView.bitmap,gridLeft,gridTop,paint);
                updated = true;
            }
        }
        // True when any box, the needle or the strobe was redrawn onto bitmap.
        return updated;
    }

}
