/*
 * Drags the curved seek bar and colour bar with synthetic touches on a 200 px wide layout and
 * records every listener call. The tests check how x maps to a value, how values clamp at the ends
 * and what the release reports.
 */
package triple.a.atomic.art.particles.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurvedControlsTest {

    /** A touch at x on a 200 px wide view; before its first draw x maps linearly onto 0..100. */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The y of 10 lies inside the 60 px high layout; downTime and eventTime are the same
        // instant.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void seekBarDragSetsTheClampedValueAndReleaseReportsIt() {
        CurvedSeekBar bar = new CurvedSeekBar(RuntimeEnvironment.getApplication());
        // layout alone sets the 200 px width, and touch handling works without a measure pass.
        bar.layout(0, 0, 200, 60);
        final List<String> calls = new ArrayList<>();
        bar.setOnCurvedSeekBarChangeListener(new CurvedSeekBar.OnCurvedSeekBarChangeListener() {
            public void onProgress(CurvedSeekBar seekBar, int value) {
                calls.add("progress " + value);
            }

            public void onProgressReleased(CurvedSeekBar seekBar, int value) {
                calls.add("released " + value);
            }
        });
        touch(bar, MotionEvent.ACTION_DOWN, 100);
        touch(bar, MotionEvent.ACTION_MOVE, 100);
        touch(bar, MotionEvent.ACTION_MOVE, 300);
        touch(bar, MotionEvent.ACTION_MOVE, 400);
        touch(bar, MotionEvent.ACTION_UP, -50);
        // Four down and move touches give three progress calls: x = 100 gives 50, x = 300 is held
        // at 100, and x = 400 lands on 0. The release at −50 sends no progress call and reports 0.
        assertEquals(Arrays.asList("progress 50", "progress 100", "progress 0", "released 0"), calls);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void colorBarDragGivesTheHueColourClampedAtTheEnds() {
        CurvedColorBar bar = new CurvedColorBar(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 200, 60);
        final List<Integer> colors = new ArrayList<>();
        bar.setOnColorBarChangeListener(new CurvedColorBar.OnColorBarChangeListener() {
            public void onColorChanged(CurvedColorBar colorBar, int color) {
                colors.add(color);
            }
        });
        touch(bar, MotionEvent.ACTION_DOWN, 50);
        touch(bar, MotionEvent.ACTION_MOVE, 300);
        touch(bar, MotionEvent.ACTION_MOVE, 400);
        // x = 50 is a quarter of 200, giving hue 90 at saturation and value 0.8. x = 300 clamps to
        // hue 360, and the move to 400 gives the same hue and no further call.
        assertEquals(Arrays.asList(Color.HSVToColor(new float[]{90, 0.8f, 0.8f}),
                Color.HSVToColor(new float[]{360, 0.8f, 0.8f})), colors);
        assertEquals(Color.HSVToColor(new float[]{360, 0.8f, 0.8f}), bar.getColor());
    }
}
