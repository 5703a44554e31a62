/*
 * Draws a tuner's spectrum as a waterfall view on Android bitmaps. setupLayout, which the
 * constructor calls, works out the plot geometry, the pixel x of every bin and the per-row and
 * per-column slant offsets. It also paints the dB, note and Hz labels onto outputBitmap and a
 * green base shape into a background bitmap. Each updateSpectrum call moves the stored row heights
 * back one row and averages the new bins around each pixel column into heights for row 0.
 * renderSpectrogram then draws the rows from front to back and copies the plot into outputBitmap.
 * All state is shared through fields, so setupLayout must have run before any update.
 */
package com.norsafen.tuneitlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class SpectrogramRenderer {
    /**
     * Full-size target for the axis labels and, after each update, the plot bitmap placed at
     * leftMargin and topMargin.
     */
    public Bitmap outputBitmap;
    public int width;
    public int height;
    float density;
    float refLevel;
    /**
     * Scale positions of the detector's minimum and maximum frequency, set once here; the layout
     * itself uses startPos and endPos.
     */
    public float leftPixel;
    public float rightPixel;
    int firstBin;
    int lastBin;
    float maxDb;
    float minDb;
    float startFreq;
    float endFreq;
    int labelSize;
    int leftMargin;
    int labelOffset;
    int topMargin;
    int plotRight;
    int labelBaseY;
    int padding;

    Temperament scale;

    int plotWidth;
    int plotHeight;

    Bitmap spectrogramBitmap;
    Canvas spectrogramCanvas;

    /**
     * Holds the green base shape; each frame starts from a copy of it, so the shape is not redrawn
     * per frame.
     */
    Bitmap cacheBitmap;
    Canvas cacheCanvas;

    Canvas outputCanvas;

    int writeIndex;

    Boolean peakHeld;
    /**
     * Age of the peak marker in rows, or -1 when none is shown; markerX is measured from the
     * plot's left and markerRow from its bottom.
     */
    int markerIndex;
    int markerX;
    int markerRow;
    String markerLabel;

    int rowCount;
    /**
     * Rightward pixel shift of each row, where row 0 is the newest and front-most.
     */
    int rowOffsets[];
    int rowStep;
    float rowShift;

    int prevX;
    int prevY;
    int plotLeft;
    int plotBottom;

    int binX[];

    float binRatio;
    int columnCount;
    /**
     * rowCount rows of columnCount pixel heights, stored row after row with the newest row first.
     */
    int columnHeights[];
    /**
     * Amount each column's baseline is raised, which slants the front edge of the view.
     */
    int columnShifts[];
    int barWidth;
    int barHeight;

    /**
     * Working copy of the plot in bitmap order with the top row first; a height y from the bottom
     * maps to row plotHeight - 1 - y.
     */
    int pixels[];
    int pixelCount;

    float pixelsPerBin;
    /**
     * For each plot column, the highest top drawn so far this frame, or -1; it acts as the horizon
     * for rows further back.
     */
    int peakY[];
    int bufferSize;
    int rowBase;
    int bufferWidth;
    int tickGap;

    float startPos;
    float endPos;
    float xScale;
    float xOffset;
    float pixelsPerDb;

    Boolean needsRedraw;

    Paint paint;

    Boolean barsEnabled;

    int defaultWidth=200;
    int defaultHeight=160;
    int totalWidth;
    int totalHeight;
    LabelRenderer labelStyle;

    int columnIndex;
    /**
     * Per column: 0 for no note line, 1 for a note position, 2 for a named note.
     */
    int markFlags[];

    TunerSettings settings;
    PitchDetector2 detector;

    Boolean showNotes;
    public Boolean ready;
    /**
     * Guards the pixel writes, so indexes that fall outside the plot are dropped instead of
     * throwing.
     */
    private boolean isValidIndex(int index) {
        return index >= 0 && index < pixels.length;
    }
    /**
     * Writes row 0 of columnHeights along the straight line from x0 (exclusive) to x1 (inclusive);
     * screen x becomes a column index by subtracting leftMargin and padding. For x0 = 50, y0 = 10,
     * x1 = 53 and y1 = 19 the slope is 3, so columns 51, 52 and 53 get 13, 16 and 19.
     */
    private void interpolateColumns(int x0, int y0, int x1, int y1) {
        int baseIndex = x0 - leftMargin - padding;
        // Only the start index is clamped; the loop reaches baseIndex + (x1 - x0).
        if (baseIndex >= bufferSize) baseIndex = bufferSize - 1;

        if (x1 == x0) {
            columnHeights[baseIndex] = y1;
            return;
        }

        float slope = (float) (y1 - y0) / (x1 - x0);
        float intercept = y0 - x0 * slope;

        for (int x = x0 + 1; x <= x1; x++) {
            // The endpoint takes y1 exactly, so float rounding cannot shift it.
            int y = (x == x1) ? y1 : (int) (x * slope + intercept);
            columnHeights[baseIndex + (x - x0)] = y;
        }
    }

    /**
     * Stores the settings it needs, creates the full-size output bitmap and builds the layout
     * through setupLayout without bin snapping; ready stays false until the first update.
     */
    public SpectrogramRenderer(int width, int height, PitchDetector2 detector,
                               TunerSettings settings, Temperament scale, float density) {
        this.width = width;
        this.height = height;
        this.settings = settings;
        this.detector = detector;

        refLevel = this.settings.pitch;
        labelOffset = this.settings.instrumentKeyIndex;

        binRatio = this.detector.fftSize / this.detector.sampleRate;
        showNotes = this.settings.showGrid;

        this.scale = scale;
        this.density = density;

        ready = false;
        outputBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        outputCanvas = new Canvas(outputBitmap);
        paint=new Paint();

        leftPixel = (float) this.scale.freqToCents((float) this.detector.minFreq);
        rightPixel = (float) this.scale.freqToCents((float) this.detector.maxFreq);

        setupLayout(this.detector.minFreq, this.detector.maxFreq,
                this.settings.spdbLow, this.settings.spdbHigh, false);
    }
    /**
     * Fills cacheBitmap with the base shape. For each plot column it finds two bounds from four
     * corners: the front edge, the back edge raised by the span of all rows, and the left and
     * right sides, which are shifted by barWidth. Pixels between the bounds are green and all
     * others black. With one row and no slant the shape becomes one green line at height padding.
     */
    private void drawColorGradient() {
        // Height from the front row's baseline to the back row's baseline.
        int barRange = (rowCount - 1) * rowStep;
        if (rowCount == 0) barRange = rowStep;

        int xStart = padding;
        int yStart = padding + columnShifts[0];
        int xMid = padding + columnCount;
        int yMid = padding;
        int xEnd = padding + columnCount + barWidth;
        int yEnd = padding + barRange;
        int xBarEnd = padding + barWidth;
        int yBarEnd = yStart + barRange;

        for (int col = 0; col < plotWidth; col++) {
            int yTop;
            int yBottom;

            // Columns outside the shape get an empty range, so every pixel in them stays black.
            if (col < xStart || col > xEnd) {
                yTop = plotHeight;
                yBottom = -1;
            } else {
                // The first bound follows the front edge and then the right side; the second
                // follows the left side and then the back edge. With barWidth 0 the divisor in
                // each branch that runs is columnCount, so neither divides by zero.
                if (col <= xMid) {
                    yTop = (col - xStart) * (yMid - yStart) / (xMid - xStart) + yStart;
                } else {
                    yTop = (col - xMid) * (yEnd - yMid) / (xEnd - xMid) + yMid;
                }

                if (col < xBarEnd) {
                    yBottom = (col - xStart) * (yBarEnd - yStart) / (xBarEnd - xStart) + yStart;
                } else {
                    yBottom = (col - xBarEnd) * (yEnd - yBarEnd) / (xEnd - xBarEnd) + yBarEnd;
                }
            }

            // Starts at the bottom pixel of the column and moves up one bitmap row per step, so
            // row counts height from the bottom.
            int addr = plotWidth * (plotHeight - 1) + col;
            for (int row = 0; row < plotHeight; row++) {
                int color = (row >= yTop && row <= yBottom) ? 0xFF00AF00 : 0xFF000000;
                if (isValidIndex(addr)) pixels[addr] = color;
                addr -= plotWidth;
            }
        }

        cacheBitmap.setPixels(pixels, 0, plotWidth, 0, 0, plotWidth, plotHeight);
    }

    final void renderSpectrogram() {
        // Copying the cached base replaces the whole previous frame.
        cacheBitmap.getPixels(pixels, 0, plotWidth, 0, 0, plotWidth, plotHeight);

        for (int x = 0; x < bufferWidth; x++) {
            peakY[x] = -1;
        }

        int colorComponent = 0xFFFF0000;
        int last = columnCount - 1;

        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (rowIndex > 0) {
                // The red channel drops cumulatively with each row, so rows further back are
                // darker; with 4 rows, red goes 255, 230, 180, 105.
                colorComponent = colorComponent - (rowIndex * 100 / rowCount << 16);
            }

            int bufferOffset = columnCount * rowIndex;
            rowBase = rowStep * rowIndex;

            int paintX = rowOffsets[rowIndex] + padding;
            // paintBottom is the last visible top in this row, starting at the row's baseline; it
            // stands in for the left neighbour.
            int paintBottom = columnShifts[0] + rowBase;

            for (int currentCol = 0; currentCol < columnCount; currentCol++) {
                int paintTop = columnShifts[currentCol] + rowBase;
                int bufferValue = columnHeights[bufferOffset + currentCol];
                int finalY = bufferValue + paintTop;

                // A point is drawn only if it rises above both the horizon left by nearer rows and
                // its own baseline.
                int peak = peakY[paintX + currentCol];
                peak = (peak < paintTop) ? paintTop : peak;

                if (finalY > peak) {
                    int y1 = padding + finalY;
                    y1 = (y1 >= plotHeight) ? (plotHeight - 1) : y1;

                    int idx = paintX + currentCol + plotWidth * (plotHeight - 1 - y1);

                    if (isValidIndex(idx))
                        pixels[idx] = 0xFF000000;

                    int span = finalY - peak;

                    if (span > 1) {
                        int spanCol = currentCol;

                        // paintTop becomes this baseline plus the next column's value,
                        // approximating the right neighbour's top; the last column keeps its own
                        // baseline.
                        if (currentCol != last) {
                            spanCol = currentCol + 1;
                            paintTop += columnHeights[bufferOffset + spanCol];
                        }

                        int spanStart = Math.min(paintBottom, paintTop);
                        // Below the top pixel, pixels above the lower neighbour's top are black
                        // and the rest down to the horizon take the row colour. If that neighbour
                        // is at or below the horizon, all are black. For finalY 50, peak 20 and a
                        // neighbour at 40, that is 9 black pixels, then 20 coloured.
                        int fillLen = spanStart <= peak ? span : finalY - spanStart;

                        for (int row = 0; row < span - 1; row++) {
                            idx += plotWidth;
                            if (isValidIndex(idx)) {
                                if (row < fillLen - 1) {
                                    pixels[idx] = 0xFF000000;
                                } else {
                                    pixels[idx] = colorComponent;
                                }
                            }

                            // When more than one row is shown, note columns are painted yellow
                            // over this stretch.
                            if (showNotes && rowCount > 1 && markFlags[currentCol] > 0) {
                                if (isValidIndex(idx))
                                    pixels[idx] = 0xFFFFFF00;
                            }
                        }
                    }

                    int px = paintX + currentCol;
                    px = (px >= bufferWidth) ? (bufferWidth - 1) : px;
                    // Raising the horizon here hides this column's share of the rows further back.
                    peakY[px] = finalY;
                    paintBottom = finalY;
                }

                // single row
                if (showNotes && rowCount == 1 && markFlags[currentCol] > 0) {
                    // In the flat view a note column gets a yellow line from just below the
                    // baseline almost to the top, drawn after the trace so it covers it.
                    int left = plotWidth * (plotHeight - padding);
                    int right = paintX + currentCol;

                    for (int row = 0; row < plotHeight - padding - 1; row++) {
                        int idx = right + left;
                        if (isValidIndex(idx))
                            pixels[idx] = 0xFFFFFF00;
                        left -= plotWidth;
                    }
                }
            }
        }

        if (markerIndex >= 0) {
            // An 11-pixel cross centred on the marker, checked against pixelCount rather than the
            // column bounds.
            int paintY = padding + markerRow;
            int base = markerX + plotWidth * (plotHeight - 1 - paintY);
            for (int offset = -5; offset <= 5; offset++) {
                int vi = offset * plotWidth + base;
                if (vi >= 0 && vi < pixelCount) pixels[vi] = 0xFFFFFF00;
                int hi = offset + base;
                if (hi >= 0 && hi < pixelCount) pixels[hi] = 0xFFFFFF00;
            }

        }

        spectrogramBitmap.setPixels(pixels, 0, plotWidth, 0, 0, plotWidth, plotHeight);

        // peak marker
        if (markerIndex >= 0) {
            paint.setTextSize((int) (labelStyle.textSize * 2.5));
            paint.setAntiAlias(true);
            paint.setColor(Color.YELLOW);
            // Drawn on the plot canvas after setPixels, so the text lies above the pixels, 8
            // pixels right of the cross.
            spectrogramCanvas.drawText(markerLabel, markerX + 8, plotHeight - 1 - markerRow - padding, paint);
        }

        // Placed at the plot's offset inside the output bitmap, over the labels painted by
        // setupLayout.
        outputCanvas.drawBitmap(spectrogramBitmap, leftMargin, topMargin, paint);
    }

    /**
     * Recomputes every size, scale and buffer and repaints the labels. It discards any rows
     * already held and clears the marker.
     */
    final void setupLayout(int minFreq, int maxFreq, int minDb, int maxDb, boolean alignToBins) {

        firstBin = detector.minBin;
        lastBin = detector.maxBin;

        // Bin b stands for frequency (b - 1) * binWidth here and in binX; the range is then
        // narrowed to the requested limits.
        startFreq = Math.max(detector.binWidth * (firstBin - 1), minFreq);
        endFreq = Math.min(detector.binWidth * (lastBin - 1), maxFreq);

        this.maxDb = maxDb;
        this.minDb = minDb;

        barsEnabled = settings.threeD;

        startPos = (float) scale.freqToCents(startFreq);
        endPos = (float) scale.freqToCents(endFreq);

        // Keeps the span positive, so xScale below stays finite.
        if (endPos <= startPos) {
            endPos = startPos + 1;
        }

        labelSize = (int) Math.max(height * 0.04, 8 * density);
        tickGap = labelSize / 2;

        topMargin = 2;
        leftMargin = tickGap * 6;

        totalWidth = (int) (width - 2.0f * density);

        // Leaves 2.1 label heights under the plot for the Note and Hz rows.
        totalHeight = (int) (height - labelSize * 2.1);

        plotWidth = totalWidth - leftMargin + 1;
        plotHeight = totalHeight - topMargin + 1;

        Boolean singleRow = false;
        int sideAreaWidth;
        int sideAreaHeight;

        if (barsEnabled) {
            padding = (int) (plotWidth * 0.02);
            // viewPoint2 and viewPoint1 are percentages of half the plot width and a quarter of
            // its height.
            sideAreaWidth = (int) (plotWidth / 2 * (settings.viewPoint2 / 100.0));
            sideAreaHeight = (int) (plotHeight / 4 * (settings.viewPoint1 / 100.0));

            barWidth = sideAreaWidth;
            barHeight = sideAreaHeight;
            plotBottom = totalHeight - padding;
            plotLeft = leftMargin + padding;
            plotRight = totalWidth - barWidth - padding;
            sideAreaHeight = (plotHeight - padding) / 2;

        } else {
            barHeight = 0;
            barWidth = 0;
            padding = (int) (plotWidth * 0.02);
            plotBottom = totalHeight - padding;
            // flat view is drawn through the same path as a single row
            singleRow = true;
            // Both branches leave barsEnabled true, so every later barsEnabled check runs; the
            // flat case differs only through singleRow.
            barsEnabled = singleRow;
            sideAreaHeight = plotHeight - padding;
            plotLeft = leftMargin + padding;
            plotRight = totalWidth - padding;
        }

        // snap the frequency range to bin boundaries
        if (alignToBins) {
            // Start snaps to the nearest bin and end to the bin above; binWidth 10 and endFreq
            // 1234 give lastBin 124 and endFreq 1230.
            firstBin = (int) (startFreq / detector.binWidth + 0.5);
            startFreq = Math.max(detector.binWidth * (firstBin - 1), detector.minFreq);
            startPos = (float) scale.freqToCents((float) startFreq);

            lastBin = (int) (endFreq / detector.binWidth + 1.0);
            endFreq = Math.min(detector.binWidth * (lastBin - 1), detector.maxFreq);
            endPos = (float) scale.freqToCents((float) endFreq);
        }

        // Since (endPos - startPos) * xScale equals the pixel count, plotRight ends one past its
        // old value; plotLeft 20 and plotRight 119 give 120. xOffset puts startPos at plotLeft.
        xScale = (plotRight - plotLeft + 1) / (endPos - startPos);
        plotRight = (int) (plotLeft + (endPos - startPos) * xScale + 0.5);
        xOffset = (int) Math.floor(plotLeft - startPos * xScale + 0.5);

        if (settings.spFreqScaling) {
            // In linear bin mode, pixelsPerBin replaces the position scale.
            pixelsPerBin = (float) (plotRight - plotLeft + 1) / (lastBin - firstBin + 1);
            plotRight = (int) (plotLeft + (lastBin - firstBin + 1) * pixelsPerBin + 0.5);
            // Puts firstBin at plotLeft; 200 pixels over bins 11 to 60 give 4 pixels per bin and
            // an xOffset of plotLeft - 44.
            xOffset = plotLeft - (int) (firstBin * pixelsPerBin + 0.5);
        }

        pixelsPerDb = (float) plotHeight / (maxDb - minDb);

        if (barsEnabled) {
            // barsEnabled is always true here, so heights fit sideAreaHeight; 150 pixels over -60
            // to 0 dB give 2.5 pixels per dB.
            pixelsPerDb = (float) sideAreaHeight / (maxDb - minDb);
        }

        binX = new int[lastBin - firstBin + 1];

        for (int bin = firstBin; bin <= lastBin; bin++) {
            binX[bin - firstBin] = (int) (xOffset + scale.freqToCents((float) (bin - 1) * detector.binWidth) * xScale + 0.5);
            if (settings.spFreqScaling) {
                binX[bin - firstBin] = (int) (xOffset + pixelsPerBin * bin);
            }
        }

        // Equals plotWidth, so peakY covers every plot column.
        bufferWidth = totalWidth - leftMargin + 1;

        outputCanvas.drawColor(Color.LTGRAY);

        // plot bitmap
        spectrogramBitmap = Bitmap.createBitmap(plotWidth, plotHeight, Bitmap.Config.ARGB_8888);
        pixelCount = plotWidth * plotHeight;
        pixels = new int[pixelCount];

        spectrogramCanvas = new Canvas(spectrogramBitmap);
        spectrogramCanvas.drawColor(0xFF000000);

        // background bitmap
        cacheBitmap = Bitmap.createBitmap(plotWidth, plotHeight, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        cacheCanvas.drawColor(0xFF000000);

        writeIndex = 0;
        columnCount = plotRight - plotLeft + 1;
        markFlags = new int[columnCount];

        for (columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            markFlags[columnIndex] = 0;
        }

        if (barsEnabled) {
            int rowHeight = sideAreaHeight - barHeight;

            if (singleRow) {
                rowStep = rowHeight;
                rowCount = 1;
            } else {
                // rowStep is an integer quotient, because the 0.5 is added after integer division;
                // rowHeight 100 and 30 sustain rows give rowStep 3 and 33 rows.
                int sustainRows = (int) (settings.sustain3D / binRatio);

                if (sustainRows < rowHeight) {
                    rowStep = (int) (rowHeight / sustainRows + 0.5);
                    rowCount = rowHeight / rowStep;
                } else {
                    rowCount = rowHeight;
                    rowStep = 1;
                }
            }

            // Spreads barWidth over the rows, so the back row sits nearly barWidth to the right.
            rowShift = (float) barWidth / rowCount;
            rowOffsets = new int[rowCount];

            for (int row = 0; row < rowCount; row++) {
                rowOffsets[row] = (int) (rowShift * row);
            }

            columnShifts = new int[columnCount];
            for (int col = 0; col < columnCount; col++) {
                // Slants the front baseline; barHeight 40 over 200 columns gives 40 at column 0,
                // 20 at column 100 and 0 at column 199.
                columnShifts[col] = barHeight * (columnCount - col) / columnCount;
            }

            peakY = new int[bufferWidth];
            bufferSize = columnCount * rowCount;
            columnHeights = new int[bufferSize];

            drawColorGradient();
        }

        // label
        labelStyle = new LabelRenderer(tickGap * 4, labelSize, "-12", false, false);
        paint.setTextSize(labelStyle.textSize);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        outputCanvas.drawText("dB", tickGap / 2, topMargin + labelSize, paint);

        for (int level = (int) minDb; level <= (int) maxDb; level++) {
            int halfLabelH;
            int offsetY;

            // Only multiples of 10 are labelled; "0" is indented two tick gaps and values of 10 or
            // more one.
            if (level % 10 != 0) continue;
            String label = "" + level;
            halfLabelH = 0;

            if (level >= 10) {
                halfLabelH = tickGap;
            }

            if (level == 0) {
                halfLabelH = tickGap * 2;
            }

            // Centres the text on its level's height; a label that would reach the "dB" heading is
            // skipped.
            offsetY = (int) (totalHeight - barHeight - padding - pixelsPerDb * (level - minDb) - labelSize / 2);
            if (offsetY > topMargin + labelSize) {
                outputCanvas.drawText(label, tickGap / 2 + halfLabelH, offsetY, paint);
            }
        }

        labelBaseY = totalHeight + labelSize;

        // For each note index in the octave, the least density at which that note gets a label.
        int[] labelSteps = new int[]{1, 999, 5, 7, 999, 5, 999, 2, 7, 999, 5, 999};

        outputCanvas.drawText("Note", tickGap / 2, labelBaseY, paint);
        outputCanvas.drawText("Hz", tickGap / 2, labelBaseY + labelSize, paint);

        // Twelve positions make an octave, so both densities are ticks per octave. For 600 pixels,
        // tickGap 5 and 4 octaves, noteDensity is 10, which names indexes 0, 2, 3, 5, 7, 8 and 10.
        float octaves = (endPos - startPos) / 12;
        int noteDensity = (plotRight - plotLeft) / (tickGap * 3);
        noteDensity = (int) (noteDensity / octaves);

        int freqDensity = (plotRight - plotLeft) / (tickGap * 6);
        freqDensity = (int) (freqDensity / octaves);
        columnIndex = (int) (startPos + 1.0);
        int lastFreqEnd = 0;

        while (columnIndex <= endPos) {

            int xPos = (int) (xOffset + columnIndex * xScale + 0.5);
            if (settings.spFreqScaling) {
                // With linear bins an octave above bin b spans about b bins, so the densities come
                // from b * pixelsPerBin; out of range, both are 0 and nothing is labelled.
                int bin = (int) (scale.semitoneFreq(columnIndex, 0) / detector.binWidth + 0.5);

                if (bin >= firstBin && bin - firstBin < binX.length) {
                    xPos = binX[bin - firstBin];
                    noteDensity = (int) (bin * pixelsPerBin) / (tickGap * 3);
                    freqDensity = (int) (bin * pixelsPerBin) / (tickGap * 6);
                } else {
                    freqDensity = noteDensity = 0;
                }
            }

            int noteIndex = columnIndex % 12;
            int mark = 1;

            if (noteDensity >= labelSteps[noteIndex]) {
                String noteName = scale.noteName(columnIndex + labelOffset);
                outputCanvas.drawText(noteName, xPos - tickGap / 2, labelBaseY, paint);
                mark = 2;
            }

            int column = xPos - plotLeft;

            if (showNotes && column >= 0 && column < columnCount) {
                markFlags[column] = mark;
            }

            if (freqDensity >= labelSteps[noteIndex]) {
                String freq = "" + (int) scale.semitoneFreq(columnIndex, 0);
                int freqLen = freq.length();
                int freqPos = xPos - tickGap * freqLen / 2;

                // Frequency labels are centred on the tick and skipped if they would start before
                // the end of the previous one.
                if (freqPos > lastFreqEnd) {
                    String label = freq.substring(0, freqLen);
                    outputCanvas.drawText(label, freqPos, labelBaseY + labelSize, paint);
                    lastFreqEnd = freqPos + (freqLen + 1) * tickGap;
                }
            }
            columnIndex++;
        }

        // A new layout starts with no marker.
        markerIndex = -1;
        peakHeld = false;
    }
    /**
     * Takes dB values indexed by bin number, so the array must reach lastBin. It moves the
     * waterfall back one row, fills row 0 from the bins and renders.
     */
    public final void updateSpectrum(float[] spectrum) {
        float sum;

        if (!barsEnabled) {
            spectrogramCanvas.drawColor(0xFF000000);
        }

        prevX = -1;
        prevY = -1;

        int left = plotLeft;
        int right = plotRight;

        if (barsEnabled) {
            if (rowCount != 1) {
                // Each offset takes the old offset of the row in front plus the last gap; [0, 2,
                // 5, 7] becomes [0, 2, 4, 7].
                int shift = rowOffsets[rowCount - 1] - rowOffsets[rowCount - 2];

                for (int row = rowCount - 2; row > 0; row--) {
                    rowOffsets[row + 1] = rowOffsets[row] + shift;
                }

                rowOffsets[1] = shift;

                // Working from the back means each row is copied before it is overwritten; row 0
                // keeps its old heights where no point is written below.
                for (int row = rowCount - 2; row >= 0; row--) {
                    int src = columnCount * row;
                    int dst = columnCount + src;
                    System.arraycopy(columnHeights, src, columnHeights, dst, columnCount);
                }

                // The marker moves with its row, one gap right and rowStep up, and is dropped once
                // it passes the back row.
                if (markerIndex >= 0) {
                    markerIndex++;

                    if (markerIndex < rowCount) {
                        markerX = markerX + shift;
                        markerRow = markerRow + rowStep;
                    } else {
                        markerIndex = -1;
                    }
                }
            } else {
                markerIndex = -1;
            }
        }

        // The averaging window is spareIntY scaled by xScale and 4, with half of it on each side
        // of a bin's x.
        int spareInt = (int) (xScale * settings.spareIntY * 4);
        int spareIntX = spareInt / 2;

        int bin = firstBin;

        // sliding window over the bins, kept across columns
        int binStart = bin;
        int binEnd = bin;
        int arrIndex = 0;

        // A bin whose x is outside the plot, or not right of the last written x, is skipped, so a
        // shared column is written once.
        for (sum = 0; bin <= lastBin; arrIndex++) {
            int x = binX[arrIndex];

            if (x >= left && x < right && x > prevX) {
                int intX = Math.min(x + spareIntX, right);
                int intXMin = Math.max(x - spareIntX, left);

                // Sliding window: bins left of it drop out and bins up to its right edge join,
                // each counted as at least minDb - 1. With a half-width of 2 and bins at x 10, 11,
                // 13 and 16, the point at 13 averages the bins at 11 and 13.
                while (binX[binStart - firstBin] < intXMin) {
                    sum -= Math.max(minDb - 1, spectrum[binStart]);
                    binStart++;
                    if (binStart - firstBin >= binX.length) break;
                }

                while (binEnd - firstBin < binX.length && binX[binEnd - firstBin] <= intX) {
                    sum += Math.max(minDb - 1, spectrum[binEnd]);
                    binEnd++;
                }

                int average = (int) (sum / (binEnd - binStart));

                int y;

                // Below minDb gives height 0 and above maxDb is capped; with minDb -60 and 2.5
                // pixels per dB, an average of -24 gives 90.
                if (average < minDb) {
                    y = 0;
                } else {
                    if (average > maxDb) {
                        average = (int) maxDb;
                    }
                    y = (int) ((average - minDb) * pixelsPerDb);
                }

                if (barsEnabled) {
                    // The first point writes only its own column; later points fill the gap from
                    // the previous one.
                    if (prevY < 0 || y < 0) {
                        interpolateColumns(x, y, x, y);
                    } else {
                        interpolateColumns(prevX, prevY, x, y);
                    }
                }

                prevX = x;
                prevY = y;
            }

            bin++;
        }

        // call render
        if (barsEnabled) {
            renderSpectrogram();
        }

        if (writeIndex >= rowCount) {
            writeIndex = 0;
        }

        needsRedraw = false;
        // Signals that at least one frame has been drawn; the constructor starts it false.
        ready = true;
    }
}
