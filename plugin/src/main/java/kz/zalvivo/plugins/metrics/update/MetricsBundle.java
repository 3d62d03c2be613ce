/*
 * Looks up localized messages from the intellij-bundle resource bundle and formats them with
 * parameters. The bundle is loaded on first use and held through a soft reference, so the garbage
 * collector may drop it under memory pressure and the next call reloads it.
 */
package kz.zalvivo.plugins.metrics.update;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.PropertyKey;

public class MetricsBundle {
    private static final String BUNDLE_NAME = "intellij-bundle";
    private static Reference<ResourceBundle> bundleRef;

    private MetricsBundle() {
    }

    public static String message(@PropertyKey(resourceBundle = BUNDLE_NAME) String key, Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    private static ResourceBundle getBundle() {
        ResourceBundle bundle = SoftReference.dereference(bundleRef);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME);
            bundleRef = new SoftReference<>(bundle);
        }
        return bundle;
    }
}
