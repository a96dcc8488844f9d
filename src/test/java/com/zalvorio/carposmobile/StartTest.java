/*
 * Boots the app against the ApiServerStub, launches MainActivity and prints what the main screen
 * holds. It then checks four things: Conscrypt is the first security provider, the WebView loaded
 * BuildConfig.WEB_DOMAIN, the fab is shown and CallService was started. The stub is stopped after
 * the test.
 */
package com.zalvorio.carposmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zalvorio.carposmobile.service.CallService;
import com.zalvorio.carposmobile.ui.MainActivity;
import com.zalvorio.carposmobile.web.WebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

import apistub.ApiServerStub;

/**
 * The start: the app created from its manifest, then the launcher activity. Also the README's
 * start command, which prints what the main screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ApiServerStub stub;

    @After
    public void stopStub() {
        stub.stop();
    }

    @Test
    public void mainScreenShowsTheWebSystem() throws Exception {
        stub = AppHost.boot();
        MainActivity activity = AppHost.launch();

        WebFragment fragment = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        WebView webView = AppHost.webView(activity);
        // These printed lines are the start command's output; the assertions below do not depend
        // on them.
        System.out.println("Application:        " + activity.getApplication().getClass().getName());
        System.out.println("Security provider1: " + Security.getProviders()[0].getName());
        System.out.println("Activity:           " + activity.getClass().getName() + " (resumed: " + !activity.isFinishing() + ")");
        System.out.println("contentFrame:       " + fragment.getClass().getSimpleName() + " with WebView at " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("fab:                \"" + ((android.widget.Button) activity.findViewById(R.id.fab)).getText() + "\" shown: " + activity.findViewById(R.id.fab).isShown());

        // Only index 0 is checked, so the app's start must have put Conscrypt ahead of every other
        // provider.
        assertEquals("Conscrypt", Security.getProviders()[0].getName());
        assertEquals(BuildConfig.WEB_DOMAIN, shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        // The first service start recorded on the application must be CallService;
        // getNextStartedService consumes that entry.
        assertEquals(CallService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
