/*
 * Checks the particle settings against the default shared preferences they are read from. It
 * covers the five defaults, a save and reload round trip, equality and deep copies, the mapping of
 * the seek bar ends to particle count and tail, and the list of features still locked behind
 * rewards.
 */
package triple.a.atomic.art.particles.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import triple.a.atomic.art.particles.utils.ObjectCloner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the settings load from, written directly to plant values.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    private static void assertDefaults(Settings settings) {
        assertEquals(50, settings.getParticlesCountSeekBarValue());
        assertEquals(50, settings.getParticlesTailSeekBarValue());
        assertEquals(50, settings.getParticlesSpeedSeekBarValue());
        assertFalse(settings.isParticlesMonoColorMode());
        assertEquals(0xff284dcc, settings.getParticlesMonoColor());
    }

    @Test
    public void defaultsWhenNothingIsStoredOrAStoredValueHasAnotherType() {
        assertDefaults(new Settings(context));
        preferences.edit().putString("count.percentage", "many").putInt("speed.percentage", 70).commit();
        // Speed is stored as a valid int yet still reads as 50: one value of the wrong type leaves
        // all five checked fields at their defaults.
        assertDefaults(new Settings(context));
    }

    @Test
    public void savedSettingsLoadEqualAndACopyIsEqualButNotTheSame() throws Exception {
        Settings settings = new Settings(context);
        settings.setParticlesCountSeekBarValue(0);
        settings.setParticlesTailSeekBarValue(100);
        settings.setParticlesSpeedSeekBarValue(20);
        settings.setParticlesMonoColorMode(true);
        settings.setParticlesMonoColor(0xff00ff00);
        settings.saveSettings();
        Settings loaded = new Settings(context);
        assertEquals(settings, loaded);
        // Seek bar ends map onto ranges: a count of 0 gives 1000 particles and a tail of 100 gives
        // 0.03.
        assertEquals(1000, loaded.getParticlesCount());
        assertEquals(0.03f, loaded.getParticlesTail(), 1e-6);

        Settings copy = ObjectCloner.deepCopy(loaded);
        assertEquals(loaded, copy);
        assertNotSame(loaded, copy);
        copy.setParticlesMonoColor(0xff0000ff);
        // equals compares the colour, so changing only the copy's colour breaks equality; equals
        // is also false for an object of another class.
        assertNotEquals(loaded, copy);
        assertNotEquals(loaded, "settings");
    }

    @Test
    public void countAndTailAtTheOtherEnds() {
        Settings settings = new Settings(context);
        settings.setParticlesCountSeekBarValue(100);
        settings.setParticlesTailSeekBarValue(0);
        assertEquals(25000, settings.getParticlesCount());
        // At the other ends, a count of 100 gives 25000 and a tail of 0 gives 0.25, so a larger
        // tail value gives a smaller number.
        assertEquals(0.25f, settings.getParticlesTail(), 1e-6);
    }

    @Test
    public void lockedFeaturesComeFromTheAnnotatedFieldsAndUnlockRemovesOne() {
        RewardedSettingsManager manager = new RewardedSettingsManager(context);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("extra.unlocked.particles.count", "Particles count");
        expected.put("extra.unlocked.tail", "Tail length");
        expected.put("extra.unlocked.speed", "Speed");
        expected.put("extra.unlocked.color", "One color");
        // Map equality ignores order, so only the keys and labels are checked here, not the order
        // in which they are listed.
        assertEquals(expected, manager.getLockedFeatureExtraKeys());

        // Unlocking one key removes just that entry; the other three stay locked.
        manager.unlockRewardedSetting("extra.unlocked.speed");
        expected.remove("extra.unlocked.speed");
        assertEquals(expected, manager.getLockedFeatureExtraKeys());
    }
}
