/*
 * Draws a shallow circular arc across the view as a hue picker: a strip of dots whose hue runs
 * from 0 at the left end to 360 at the right, two end caps, and a ball in the selected color.
 * onDraw works out the arc's circle from the view size and stores horizontalOffsetX. onTouch uses
 * that offset to map a touch's x onto a progress from 0 to 100, and updateProgress clamps it,
 * turns it into an HSV color and notifies the listener when it changed. updateColor goes the other
 * way, turning a color's hue back into a progress, and does not notify. Touches map correctly only
 * after the first draw has set the offset.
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

import triple.a.atomic.art.particles.utils.Constants;

public class CurvedColorBar extends View implements OnTouchListener {

    private static final float LINE_SIZE = 1.5f;
    private static final int START_END_POINTS_RADIUS = 2;
    private static final int MAX_PROGRESS_VALUE = 100;
    /**
     * Screen x of the arc's left end after the end margin is taken off. onDraw writes it and
     * onTouch reads it, so it is 0 until the view has been drawn once, and touches then map across
     * the full width.
     */
    private float horizontalOffsetX;
    /**
     * Selected position from 0 to 100 along the arc; it places the ball and, times 3.6, gives the
     * hue.
     */
    private float progressPercentage;
    /**
     * Last color chosen, either by a touch that changed the progress or by updateColor.
     */
    private int color;
    private Paint multiColorPaint;
    private OnColorBarChangeListener listener;
    private Context context;

    public CurvedColorBar(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CurvedColorBar(final Context context) {
        super(context);
        init();
    }

    public int getColor() {
        return color;
    }

    /**
     * Only the hue of the given color is kept as progress; e.g. hue 180 gives 50. The color is
     * stored as given, so getColor can differ in saturation and brightness from what a touch at
     * the same spot would give. The listener is not called.
     */
    public void updateColor(int color) {
        this.color = color;
        progressPercentage = transformColorToProgressPercentage(color);
        invalidate();
    }

    public void setOnColorBarChangeListener(OnColorBarChangeListener listener) {
        this.listener = listener;
    }

    private void init() {
        // Paint for the hue strip; drawMultiColorArc sets its color again for every dot.
        multiColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        multiColorPaint.setStrokeWidth(LINE_SIZE * getDpUnit());
        multiColorPaint.setStyle(Style.STROKE);
        multiColorPaint.setColor(0xFFF5F5F5);
        progressPercentage = 0;
        setOnTouchListener(this);
    }

    private float getDpUnit() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(LINE_SIZE * getDpUnit());
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(0xFFF5F5F5);
        float viewWidth = getWidth();
        // Leaves 4dp below the arc's lowest point, which sits at y = viewHeight, so the 3dp ball
        // there stays inside the view.
        float viewHeight = getHeight() - 4 * getDpUnit();
        // radius of the circle whose chord spans the view width at the given arc height
        float bHeight = ((viewWidth * viewWidth) - (4 * viewHeight * viewHeight)) / (8 * viewHeight);
        // r = (W² + 4h²)/(8h), with the centre at (W/2, -bHeight) above the view; e.g. W = 200 and
        // h = 20 give bHeight = 240 and r = 260.
        float r = bHeight + viewHeight;
        float viewWidthHalf = viewWidth / 2;
        // Half the angle the full chord subtends at the centre; 100/260 gives about 0.395 rad.
        float halfChordAngle = (float) Math.asin(viewWidthHalf / r);
        // Bounding box of that full circle: centre (W/2, -bHeight), bottom edge at viewHeight.
        RectF oval = new RectF(-(r - viewWidthHalf), -((2 * r) - viewHeight), r + viewWidthHalf, viewHeight);
        // Outlines the whole circle, of which only the bottom stretch falls inside the view.
        canvas.drawArc(oval, 0, 360, true, strokePaint);
        strokePaint.setColor(0xFFA0278F);
        // arc angle shortened by 40dp of arc length, leaving margin at both ends
        float beta = (((2 * r) * halfChordAngle - 40 * getDpUnit()) / r);
        // Left end of the shortened arc, which onTouch treats as progress 0.
        horizontalOffsetX = (float) (viewWidthHalf - r * Math.sin(beta / 2));
        // Arc span in degrees; e.g. with r = 260 and 40dp = 40 px at density 1, beta = (520·0.395
        // − 40)/260 ≈ 0.636 rad, so gamma ≈ 36.4°.
        float gamma = (float) (beta * 180 / Math.PI);
        drawMultiColorArc(canvas, r, gamma, bHeight);
        // Angles are measured from straight down and positive goes left, so progress 0 sits at the
        // left end (x_start) and 100 at the right end (x_end).
        double theta = (gamma / 2) * Math.PI / 180;
        float x_start = (float) (viewWidthHalf - r * Math.sin(theta));
        float y_start = (float) (r * Math.cos(theta) - bHeight);
        float x_end = (float) (viewWidthHalf + r * Math.sin(theta));
        float y_end = (float) (r * Math.cos(theta) - bHeight);
        canvas.drawCircle(x_start, y_start, START_END_POINTS_RADIUS * getDpUnit(), strokePaint);
        // Ball's angle from the left end; e.g. progress 50 with gamma 36.4° gives 18.2°, which
        // puts the ball at the lowest point.
        float currentValueAlpha = gamma * progressPercentage / MAX_PROGRESS_VALUE;
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Style.FILL);
        canvas.drawCircle(x_start, y_start, START_END_POINTS_RADIUS * getDpUnit(), strokePaint);
        canvas.drawCircle(x_end, y_end, START_END_POINTS_RADIUS * getDpUnit(), strokePaint);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(0xFF915C91);
        canvas.drawCircle(x_start, y_start, START_END_POINTS_RADIUS * getDpUnit(), strokePaint);
        canvas.drawCircle(x_end, y_end, START_END_POINTS_RADIUS * getDpUnit(), strokePaint);
        double alpha = ((gamma / 2) - currentValueAlpha) * Math.PI / 180;
        float x_ball = (float) (viewWidthHalf - r * Math.sin(alpha));
        float y_ball = (float) (r * Math.cos(alpha) - bHeight);
        // The ball is filled with the color the current progress maps to.
        strokePaint.setColor(transformProgressPercentageToColor(progressPercentage));
        strokePaint.setStyle(Style.FILL);
        canvas.drawCircle(x_ball, y_ball, 3 * getDpUnit(), strokePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Redraws after each layout so the arc is worked out again for the new size.
        invalidate();
    }

    /**
     * Builds the colored arc from about a thousand tiny circles, one for each 0.1 of progress.
     * Each is stroked in the hue for its position, and the same angle mapping as the ball is used,
     * so the strip spans exactly gamma.
     */
    private void drawMultiColorArc(Canvas canvas, float r, float gamma, float bHeight) {
        for (float i = 0; i < MAX_PROGRESS_VALUE; i += 0.1) {
            double theta = (gamma / 2 - gamma * i / MAX_PROGRESS_VALUE) * Math.PI / 180;
            float x_dot = (float) (getWidth() / 2 - r * Math.sin(theta));
            float y_dot = (float) (r * Math.cos(theta) - bHeight);
            multiColorPaint.setColor(transformProgressPercentageToColor(i));
            // Radius 1 is in pixels, not dp.
            canvas.drawCircle(x_dot, y_dot, 1, multiColorPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Maps x linearly between the two arc ends, not along the curve; e.g. width 300 and offset
        // 30 turn x = 150 into 120·100/240 = 50. Out-of-range results are clamped in
        // updateProgress.
        float touchPercentageRatio = (event.getX() - horizontalOffsetX) * MAX_PROGRESS_VALUE / (getWidth() - 2 * horizontalOffsetX);
        updateProgress(touchPercentageRatio, event);
        // Consumes every event so a drag keeps updating the value.
        return true;
    }

    private void updateProgress(float value, MotionEvent event) {
        float boundedValue = boundedPercentageValue(value);
        // Exact float comparison: a move that lands on the same value makes no callback, but the
        // view is still redrawn.
        if (isProgressChanged(boundedValue)) {
            progressPercentage = boundedValue;
            color = transformProgressPercentageToColor(boundedValue);
            Log.d("tags", "color is" + color);
            postColorChangeEventForOthers(this, color);
        }
        invalidate();
    }

    private boolean isProgressChanged(float value) {
        return progressPercentage != value;
    }

    private void postColorChangeEventForOthers(CurvedColorBar colorBar, int color) {
        if (listener != null)
            listener.onColorChanged(this, color);
    }

    private int transformProgressPercentageToColor(float value) {
        // Progress 0–100 becomes hue 0–360 with a fixed saturation and brightness 0.8; e.g. 25
        // gives hue 90.
        return Color.HSVToColor(new float[]{value * 360 / MAX_PROGRESS_VALUE, Constants.COLOR_SATURATION, 0.8f});
    }

    private float transformColorToProgressPercentage(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Inverse of the mapping above; e.g. hue 90 gives 25.
        return hsv[0] * MAX_PROGRESS_VALUE / 360;
    }

    private float boundedPercentageValue(float value) {
        if (value < 0) {
            value = 0;
        } else if (value > MAX_PROGRESS_VALUE) {
            value = MAX_PROGRESS_VALUE;
        }
        return value;
    }

    /**
     * Called only for changes made by touch, never from updateColor.
     */
    public interface OnColorBarChangeListener {
        void onColorChanged(CurvedColorBar colorBar, int color);
    }
}
