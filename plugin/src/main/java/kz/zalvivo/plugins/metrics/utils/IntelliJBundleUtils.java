/*
 * Looks up localized messages in the "intellij-bundle" resource bundle. The loaded bundle is held
 * through a soft reference, so the garbage collector may drop it, and the next call then loads it
 * again.
 */
package kz.zalvivo.plugins.metrics.utils;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;

public class IntelliJBundleUtils {
    @NonNls
    private static final String BUNDLE = "intellij-bundle";
    private static Reference<ResourceBundle> INSTANCE;

    private IntelliJBundleUtils() {
    }

    public static String message(@PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    private static ResourceBundle getBundle() {
        // dereference yields null both before the first load and after the collector has cleared
        // the reference, so both cases reload the bundle here.
        ResourceBundle bundle = SoftReference.dereference(INSTANCE);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE);
            INSTANCE = new SoftReference<>(bundle);
        }
        return bundle;
    }
}
