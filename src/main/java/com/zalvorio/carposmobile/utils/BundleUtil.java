/*
 * Copies only String-valued entries between a Bundle and a PersistableBundle, in either direction.
 * Values of any other type are dropped silently. A null input gives null, not an empty bundle.
 */
package com.zalvorio.carposmobile.utils;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Carries the string extras of an intent into job extras and back.
 */
public class BundleUtil {

    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        PersistableBundle persistableBundle = new PersistableBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // instanceof is false for null, so keys whose value is null are skipped as well.
            if (value instanceof String) {
                persistableBundle.putString(key, (String) value);
            }
        }
        return persistableBundle;
    }

    public static Bundle toBundle(PersistableBundle persistableBundle) {
        if (persistableBundle == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : persistableBundle.keySet()) {
            Object value = persistableBundle.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }
}
