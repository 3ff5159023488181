/*
 * Draws the same shallow arc as a 0–100 slider: a purple stroke from the left end to the current
 * value, round end caps, and a ball at the value. onDraw works out the arc from the view size and
 * stores horizontalOffsetX. onTouch turns a touch's x into an int through that offset and hands it
 * to setProgress. setProgress clamps the value, reports a change through onProgress before storing
 * it, and reports onProgressReleased when the touch is lifted. Calls from code report changes too,
 * but never a release.
 */
package triple.a.atomic.art.particles.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

public class CurvedSeekBar extends View implements OnTouchListener {

    private final float lineSize = 1.5f;
    private final int startEndPointsRadius = 2;
    /**
     * Divisor for drawing and touch mapping. init sets it to 100 and nothing changes it, while
     * setProgress clamps to a literal 100.
     */
    private int maxValue;
    private int value;
    /**
     * Set by onDraw. Until the first draw it is 0, so touches map across the full width.
     */
    private float horizontalOffsetX;
    private OnCurvedSeekBarChangeListener listener;
    private Context context;

    public CurvedSeekBar(final Context context) {
        super(context);
        init();
    }

    public CurvedSeekBar(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setOnCurvedSeekBarChangeListener(OnCurvedSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void init() {
        this.maxValue = 100;
        this.value = 0;
        setOnTouchListener(this);
    }

    private float getDpUnit() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(lineSize * getDpUnit());
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(0xFFF5F5F5);
        float viewWidth = getWidth();
        float viewHeight = getHeight() - 4 * getDpUnit();
        // radius of the circle whose chord spans the view width at the given arc height
        float bHeight = ((viewWidth * viewWidth) - (4 * viewHeight * viewHeight)) / (8 * viewHeight);
        // Same circle as the color bar: centre at (W/2, -bHeight), lowest point at y = viewHeight.
        float r = bHeight + viewHeight;
        float viewWidthHalf = viewWidth / 2;
        float halfChordAngle = (float) Math.asin(viewWidthHalf / r);
        RectF oval = new RectF(-(r - viewWidthHalf), -((2 * r) - viewHeight), r + viewWidthHalf, viewHeight);
        canvas.drawArc(oval, 0, 360, true, strokePaint);
        strokePaint.setColor(0xFFA0278F);
        // arc angle shortened by 40dp of arc length, leaving margin at both ends
        float beta = (((2 * r) * halfChordAngle - 40 * getDpUnit()) / r);
        // Left end of the arc after 20dp is taken off each side; onTouch maps this x to 0.
        horizontalOffsetX = (float) (viewWidthHalf - r * Math.sin(beta / 2));
        float gamma = (float) (beta * 180 / Math.PI);
        double theta = (gamma / 2) * Math.PI / 180;
        float x_start = (float) (viewWidthHalf - r * Math.sin(theta));
        float y_start = (float) (r * Math.cos(theta) - bHeight);
        float x_end = (float) (viewWidthHalf + r * Math.sin(theta));
        float y_end = (float) (r * Math.cos(theta) - bHeight);
        canvas.drawCircle(x_start, y_start, startEndPointsRadius * getDpUnit(), strokePaint);
        // Angular length of the filled part; e.g. gamma 36° and value 25 give 9°.
        float currentValueAlpha = gamma * value / maxValue;
        Log.i("tags", value + "value");
        Log.i("tags", currentValueAlpha + "currentValueAlpha");
        RectF smallOval = new RectF(-(r - viewWidthHalf), -((2 * r) - viewHeight), r + viewWidthHalf, viewHeight);
        // Canvas angles run clockwise from 3 o'clock, so 90 + gamma/2 is the left end. The
        // negative sweep draws back toward and past the bottom, filling from 0 up to the value.
        canvas.drawArc(smallOval, 90 + (gamma / 2), -currentValueAlpha, false, strokePaint);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Style.FILL);
        canvas.drawCircle(x_start, y_start, startEndPointsRadius * getDpUnit(), strokePaint);
        canvas.drawCircle(x_end, y_end, startEndPointsRadius * getDpUnit(), strokePaint);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(0xFF915C91);
        canvas.drawCircle(x_start, y_start, startEndPointsRadius * getDpUnit(), strokePaint);
        canvas.drawCircle(x_end, y_end, startEndPointsRadius * getDpUnit(), strokePaint);
        // Angle measured from straight down, positive to the left, so value 0 puts the ball on the
        // left cap and 100 on the right.
        double alpha = ((gamma / 2) - currentValueAlpha) * Math.PI / 180;
        float x_ball = (float) (viewWidthHalf - r * Math.sin(alpha));
        float y_ball = (float) (r * Math.cos(alpha) - bHeight);
        strokePaint.setStyle(Style.FILL);
        // The ball keeps the cap outline color, now filled.
        canvas.drawCircle(x_ball, y_ball, 3 * getDpUnit(), strokePaint);
    }

    public void setProgress(int value) {
        setProgress(value, null);
    }

    /**
     * The event only decides whether a release is reported; null means a call from code.
     */
    public void setProgress(int value, MotionEvent event) {
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        // The listener sees the new value while getProgress still returns the old one.
        if (listener != null && this.value != value)
            listener.onProgress(this, value);
        this.value = value;
        // Fires on every ACTION_UP, even when the value did not change.
        if (event != null && event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onProgressReleased(this, value);
        }
        invalidate();
    }

    public int getProgress() {
        return value;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With width 300 and offset 30, x = 100 maps to 70·100/240 ≈ 29.2, which the cast
        // truncates toward zero to 29. A value such as -0.5 becomes 0 before clamping.
        setProgress((int) ((event.getX() - horizontalOffsetX) * maxValue / (getWidth() - 2 * horizontalOffsetX)),
                event);
        // Returning true keeps the moves and the final ACTION_UP coming to this view.
        return true;
    }

    public interface OnCurvedSeekBarChangeListener {
        void onProgress(CurvedSeekBar seekBar, int value);

        void onProgressReleased(CurvedSeekBar seekBar, int value);
    }
}
