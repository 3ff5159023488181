/*
 * Tracks which reward-gated features are still locked. It finds them by reflecting over
 * ActivitySettings fields marked with RewardedFeature and uses each field's value as a preference
 * key. A key counts as unlocked once its stored boolean is true; unlockRewardedSetting writes that
 * flag, so later calls to getLockedFeatureExtraKeys leave the key out. The last requested key and
 * name live only in memory, for a caller to set before a reward flow and read back after it.
 */
package triple.a.atomic.art.particles.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import triple.a.atomic.art.particles.activity.settings.ActivitySettings;

public class RewardedSettingsManager {

    private final SharedPreferences sharedPreferences;
    private final Context context;
    private String lastRequestedFeatureExtraKey;
    private String lastRequestedFeatureName;

    public RewardedSettingsManager(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns key-to-name pairs whose flag is false or absent, in the order the reflection map
     * holds them; if a field can't be read the whole result is empty, so nothing shows as locked.
     */
    public Map<String, String> getLockedFeatureExtraKeys() {
        try {
            Map<String, String> rewardedFeaturesExtraNamePairs = getRewardedFeaturesExtraNamePairs();
            Map<String, String> lockedFeatures = new LinkedHashMap<>();
            Set<String> rewardedExtras = rewardedFeaturesExtraNamePairs.keySet();
            for (String rewardedExtra: rewardedExtras) {
                boolean rewarded = sharedPreferences.getBoolean(rewardedExtra, false);
                if (!rewarded) {
                    String name = rewardedFeaturesExtraNamePairs.get(rewardedExtra);
                    lockedFeatures.put(rewardedExtra, name);
                }
            }
            return lockedFeatures;
        } catch (IllegalAccessException e) {
            return Collections.emptyMap();
        }
    }

    public void unlockRewardedSetting(String rewardExtraKey) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(rewardExtraKey, true);
        // commit writes synchronously, so the flag is already visible to the next lookup when this
        // method returns.
        edit.commit();
    }

    public String getLastRequestedFeatureExtraKey() {
        return lastRequestedFeatureExtraKey;
    }

    public void setLastRequestedFeatureExtraKey(String lastRequestedFeatureExtraKey) {
        this.lastRequestedFeatureExtraKey = lastRequestedFeatureExtraKey;
    }

    public String getLastRequestedFeatureName() {
        return lastRequestedFeatureName;
    }

    public void setLastRequestedFeatureName(String lastRequestedFeatureName) {
        this.lastRequestedFeatureName = lastRequestedFeatureName;
    }

    private Map<String, String> getRewardedFeaturesExtraNamePairs() throws IllegalAccessException {
        Map<String, String> extraNamePairs = new LinkedHashMap<>();
        Field[] fields = ActivitySettings.class.getDeclaredFields();
        ActivitySettings activitySettings = new ActivitySettings();
        for (Field field : fields) {
            if (field.isAnnotationPresent(RewardedFeature.class)) {
                RewardedFeature anno = field.getAnnotation(RewardedFeature.class);
                int featureNameResourceId = anno.featureNameResourceId();
                String featureName = context.getResources().getString(featureNameResourceId);
                // The key is the field's value read from a fresh instance and turned to text; two
                // fields with equal values share one entry, with the later name winning.
                extraNamePairs.put(String.valueOf(field.get(activitySettings)), featureName);
            }
        }
        return extraNamePairs;
    }
}
