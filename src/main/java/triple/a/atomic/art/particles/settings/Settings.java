/*
 * Holds particle display settings as raw 0–100 seek-bar values and converts them to the count and
 * tail figures the renderer uses. The constructor loads them from default shared preferences and
 * falls back to fixed defaults if that throws. Setters only change memory until saveSettings
 * writes all five values back. The class is Serializable with preferences marked transient, so a
 * serialized copy carries the values but no preferences handle.
 */
package triple.a.atomic.art.particles.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

public class Settings implements Serializable {

    private static final String EXTRA_COUNT_PERCENTAGE = "count.percentage";
    private static final String EXTRA_TAIL_PERCENTAGE = "tail.percentage";
    private static final String EXTRA_SPEED_PERCENTAGE = "speed.percentage";
    private static final String EXTRA_MONO_COLOR_MODE = "mono.color.mode";
    private static final String EXTRA_MONO_COLOR = "mono.color";

    private transient SharedPreferences preferences;
    private int particlesCountPercentage;
    private int particlesTailPercentage;
    private int particlesSpeedPercentage;
    private boolean particlesMonoColorMode;
    private int particlesMonoColor;

    /**
     * Any exception, such as a stored value of another type making a getter throw, ends with
     * loadInMemorySettings overwriting every field, even ones loadSettings had already set.
     */
    public Settings(Context context) {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            loadSettings();
        } catch (Exception e) {
            loadInMemorySettings();
        }
    }

    /**
     * Needs the preferences handle, so it works only on an instance whose constructor obtained
     * preferences, not on a deserialized copy.
     */
    public void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(EXTRA_COUNT_PERCENTAGE, particlesCountPercentage);
        editor.putInt(EXTRA_TAIL_PERCENTAGE, particlesTailPercentage);
        editor.putInt(EXTRA_SPEED_PERCENTAGE, particlesSpeedPercentage);
        editor.putBoolean(EXTRA_MONO_COLOR_MODE, particlesMonoColorMode);
        editor.putInt(EXTRA_MONO_COLOR, particlesMonoColor);

        editor.commit();
    }

    /**
     * Linear map from the percentage: 0 gives 1000, 50 gives 13000, 100 gives 25000 particles.
     */
    public int getParticlesCount() {
        return 1000 + particlesCountPercentage * 240;
    }

    /**
     * A higher percentage gives a smaller value: 0 gives 0.25, 50 gives 0.14, 100 gives 0.03.
     */
    public float getParticlesTail() {
        return 0.25f - ((0.22f * particlesTailPercentage) / 100);
    }

    public int getParticlesSpeedPercentage() {
        return particlesSpeedPercentage;
    }

    public int getParticlesCountSeekBarValue() {
        return particlesCountPercentage;
    }

    public void setParticlesCountSeekBarValue(int particlesCountSeekBarValue) {
        this.particlesCountPercentage = particlesCountSeekBarValue;
    }

    public int getParticlesTailSeekBarValue() {
        return particlesTailPercentage;
    }

    public void setParticlesTailSeekBarValue(int particlesTailSeekBarValue) {
        this.particlesTailPercentage = particlesTailSeekBarValue;
    }

    public int getParticlesSpeedSeekBarValue() {
        return particlesSpeedPercentage;
    }

    public void setParticlesSpeedSeekBarValue(int particlesSpeedSeekBarValue) {
        this.particlesSpeedPercentage = particlesSpeedSeekBarValue;
    }

    public boolean isParticlesMonoColorMode() {
        return particlesMonoColorMode;
    }

    public void setParticlesMonoColorMode(boolean particlesMonoColorMode) {
        this.particlesMonoColorMode = particlesMonoColorMode;
    }

    public void setParticlesMonoColor(int particlesMonoColor) {
        this.particlesMonoColor = particlesMonoColor;
    }

    public int getParticlesMonoColor() {
        return particlesMonoColor;
    }

    /**
     * Compares the five stored values only; the preferences handle plays no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Settings) {
            Settings settings = (Settings) obj;
            boolean equal = true;
            equal &= settings.particlesCountPercentage == particlesCountPercentage;
            equal &= settings.particlesTailPercentage == particlesTailPercentage;
            equal &= settings.particlesSpeedPercentage == particlesSpeedPercentage;
            equal &= settings.particlesMonoColorMode == particlesMonoColorMode;
            equal &= settings.particlesMonoColor == particlesMonoColor;
            return equal;
        }
        return false;
    }

    /**
     * These defaults must match the fallbacks in loadSettings so both load paths start from the
     * same state.
     */
    private void loadInMemorySettings() {
        particlesCountPercentage = 50;
        particlesTailPercentage = 50;
        particlesSpeedPercentage = 50;
        particlesMonoColorMode = false;
        particlesMonoColor = 0xff284dcc;
    }

    /**
     * Missing keys take the same defaults as loadInMemorySettings; a key stored with another type
     * makes its getter throw, which the constructor catches.
     */
    private void loadSettings() {
        particlesCountPercentage = preferences.getInt(EXTRA_COUNT_PERCENTAGE, 50);
        particlesTailPercentage = preferences.getInt(EXTRA_TAIL_PERCENTAGE, 50);
        particlesSpeedPercentage = preferences.getInt(EXTRA_SPEED_PERCENTAGE, 50);
        particlesMonoColorMode = preferences.getBoolean(EXTRA_MONO_COLOR_MODE, false);
        particlesMonoColor = preferences.getInt(EXTRA_MONO_COLOR, 0xff284dcc);
    }
}
