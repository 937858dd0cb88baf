/*
 * Draws a 1 dp outline of a stepped shape in the split colour: full width across the top half,
 * then narrowing to secondLinePosition across the bottom half.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.spled.talvonia.R;

/**
 * 分隔线
 */

public class SplitLineView extends View {

    private float secondLinePosition;//第二条线的起始位置
    private Paint linePaint;//画笔
    private Path linePath;//绘制的路径

    public SplitLineView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(ContextCompat.getColor(context, R.color.split_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));
        linePath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int middleHeight = height / 2;
        // Zero, the initial value, draws nothing. For width 200, height 40 and position 120 the
        // path runs (0,0), (200,0), (200,20), (120,20), (120,40), (0,40) and then closes. The path
        // object is reset and reused on each draw.
        if (secondLinePosition != 0) {
            //绘制折线边框
            linePath.reset();
            linePath.moveTo(0, 0);
            linePath.lineTo(width, 0);
            linePath.lineTo(width, middleHeight);
            linePath.lineTo(secondLinePosition, middleHeight);
            linePath.lineTo(secondLinePosition, height);
            linePath.lineTo(0, height);
            linePath.close();
            canvas.drawPath(linePath, linePaint);
        }
    }

    public void setSecondLinePosition(float position) {
        secondLinePosition = position;
        // Redraws at once; passing 0 hides the outline.
        invalidate();
    }
}
