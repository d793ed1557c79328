/*
 * Stand-in for the third-party RadialProgressWidget (radial menu library), which no package
 * registry serves. It has only the members the app calls: it draws a ring whose arc shows the
 * current value of the maximum, with the value and the secondary text in its middle.
 */
package com.touchmenotapps.widget.radialmenu.progress.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RadialProgressWidget extends View {
    private int currentValue;
    private int maxValue = 100;
    private String secondaryText = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadialProgressWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The real widget lets a touch change the value; this one never reacts to touch. */
    public void setTouchEnabled(boolean enabled) {
        setClickable(enabled);
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int value) {
        currentValue = value;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int value) {
        maxValue = value;
    }

    public void setSecondaryText(String text) {
        secondaryText = text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        RectF ring = new RectF(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        canvas.drawArc(ring, -90, maxValue > 0 ? 360f * currentValue / maxValue : 0, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 6);
        canvas.drawText(currentValue + "/" + maxValue, size / 2, size / 2, paint);
        paint.setTextSize(size / 10);
        canvas.drawText(secondaryText, size / 2, size / 2 + size / 6, paint);
    }
}
