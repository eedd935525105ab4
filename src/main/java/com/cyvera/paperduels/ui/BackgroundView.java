/*
 * Draws a grid of thin lines in one fixed opaque color across the whole view, unless the
 * gridVisible theme attribute turns it off. Cell size and stroke width come from dimension
 * resources. Each axis stretches its spacing so the lines fill the canvas with no leftover strip.
 */
package com.cyvera.paperduels.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyvera.paperduels.R;

public class BackgroundView extends View {

    protected float gridSize;
    protected float strokeWidth;
    protected boolean gridVisible;
    protected final Paint gridPaint = new Paint();


    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CTAppTheme);
        // The grid defaults to visible.
        gridVisible = a.getBoolean(R.styleable.CTAppTheme_gridVisible, true);
        a.recycle();

        initPaint();
    }

    private void initPaint() {
        Resources res = getResources();
        gridSize = res.getDimension(R.dimen.gridSize);
        strokeWidth = res.getDimension(R.dimen.gridStrokeWidth);

        gridPaint.setARGB(255, 227, 243, 254);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(strokeWidth);
    }

    void drawGrid(Canvas canvas) {
        if (!gridVisible) {
            return;
        }
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        // Example: h 1000 and gridSize 48 give 20 lines, a remainder of 40 and a spacing of 50.
        // The lines fall at 50, 100 and so on up to 1000, so the last sits on the bottom edge and
        // none is drawn at 0.
        final int vLineCount = (int) (h / gridSize);
        final float remainderV = h % gridSize;
        // When the canvas is shorter than one cell the count is 0 and the spacing is not finite,
        // but the loop below then draws nothing.
        final float ySpacing = (gridSize + remainderV / vLineCount);

        float y = ySpacing;
        for (int i = 0; i < vLineCount; i++) {
            canvas.drawLine(0, y, w, y, gridPaint);
            y += ySpacing;
        }


        // The same stretching applies across the width, placing hLineCount vertical lines with the
        // last on the right edge.
        final int hLineCount = (int) (w / gridSize);
        final float remainderH = w % gridSize;
        final float xSpacing = (gridSize + remainderH / hLineCount);

        float x = xSpacing;
        for (int i = 0; i < hLineCount; i++) {
            canvas.drawLine(x, 0, x, h, gridPaint);
            x += xSpacing;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        drawGrid(canvas);
        canvas.restore();
    }

}
