/*
 * Runtime marker on settings fields giving the string resource of the feature's name.
 */
package triple.a.atomic.art.particles.settings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RewardedFeature {
    int featureNameResourceId();
}
