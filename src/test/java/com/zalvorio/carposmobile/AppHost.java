package com.zalvorio.carposmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zalvorio.carposmobile.net.RestfulAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apistub.ApiServerStub;

/**
 * Does the device's part that Robolectric skips when the app's process starts, and points the app
 * at the API stand-in.
 */
public final class AppHost {

    public static ApiServerStub boot() throws Exception {
        // A new process has none of the last test's singletons.
        clear(AppInitializer.class, "sInstance");
        WorkManagerImpl.setDelegate(null);
        clear(WorkManagerImpl.class, "sDefaultInstance");
        FirebaseApp.clearInstancesForTest();
        // The manifest's providers, which a device would create before the first component.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvorio.carposmobile.androidx-startup");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zalvorio.carposmobile.firebaseinitprovider");

        ApiServerStub stub = ApiServerStub.start(0);
        RestfulAdapter.apiService = null;
        RestfulAdapter.getInstance(RuntimeEnvironment.getApplication(), stub.url());
        return stub;
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
