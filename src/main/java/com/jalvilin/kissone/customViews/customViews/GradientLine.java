/*
 * Draws a rounded rectangle filled with a two-color linear gradient that runs diagonally from the
 * top-left to the bottom-right corner of the view. setColors stores the two end colors and
 * requests a redraw. onDraw then rebuilds the shader from the current size and colors on every
 * pass.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.jalvilin.kissone.tools.Dimen;

public class GradientLine extends View {
    private int startColor;
    private int endColor;

    public GradientLine(Context context) {
        super(context);
        initViews();

    }

    public GradientLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GradientLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public GradientLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    Paint mPaint;
    private void initViews() {

        mPaint = new Paint();
    }

    /**
     * Sets both ends of the gradient. Until it is called, both colors are 0 (fully transparent),
     * so nothing visible is drawn.
     */
    public void setColors(int color1, int color2) {
        startColor = color1;
        endColor = color2;
        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();

        // A new shader is built on each draw so it always matches the current width and height.
        // Because the gradient line spans the whole rectangle, the MIRROR tiling never shows
        // inside it.
        LinearGradient linearGradient = new LinearGradient(0, 0, width, height, startColor,
                endColor, Shader.TileMode.MIRROR);

        int cornerRadius = Dimen.dpToPixel(3);
        RectF rectF = new RectF(0, 0, width, height);

        mPaint.setShader(linearGradient);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, mPaint);
    }
}
