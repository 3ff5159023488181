/*
 * Shared compile-time flags and tuning values; DEBUG_MODE is switched off.
 */
package triple.a.atomic.art.particles.utils;

public class Constants {
    public static final boolean DEBUG_MODE = false;
    public static final float COLOR_SATURATION = 0.8f;
}
