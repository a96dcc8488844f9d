package com.zalvorio.carposmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zalvorio.carposmobile.net.RestfulAdapter;
import com.zalvorio.carposmobile.ui.MainActivity;
import com.zalvorio.carposmobile.web.WebFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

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
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        FirebaseApp.clearInstancesForTest();
        // The manifest's providers, which a device would create before the first component.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvorio.carposmobile.androidx-startup");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zalvorio.carposmobile.firebaseinitprovider");
        ProviderInfo files = new ProviderInfo();
        files.authority = "com.zalvorio.carposmobile.FileProvider";
        files.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(files);

        // Retrofit delivers its callbacks on the main thread when it runs on Android's VM, as on a
        // device; it tells by this property.
        System.setProperty("java.vm.name", "Dalvik");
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

    /** Starts the launcher activity as the device would, with its web page loaded. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame).getView();
    }

    /** The object the page's script calls. */
    public static WebFragment.Bridge bridge(MainActivity activity) {
        return (WebFragment.Bridge) shadowOf(webView(activity)).getJavascriptInterface(WebFragment.BRIDGE_NAME);
    }

    /** The message of the dialog shown last, or null. */
    public static String lastDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * A camera app on the device: it answers ACTION_IMAGE_CAPTURE, and takePicture writes a JPEG
     * into the EXTRA_OUTPUT of the request the activity made, then hands back RESULT_OK.
     */
    public static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    public static void takePicture(Activity activity, int width, int height) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(width, height));
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    public static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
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
