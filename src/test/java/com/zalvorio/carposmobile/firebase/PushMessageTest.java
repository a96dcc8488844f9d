/*
 * Hands a data message with a title, a message and a url to MyFirebaseMessagingService. It then
 * checks the rebroadcast, the posted notification and what a tap on the notification opens. Firing
 * the content intent records an activity start, and that intent builds a new MainActivity whose
 * WebView must load the message's url. Two seeded history entries then show that back goes back in
 * the page rather than finishing the activity.
 */
package com.zalvorio.carposmobile.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvorio.carposmobile.AppHost;
import com.zalvorio.carposmobile.BuildConfig;
import com.zalvorio.carposmobile.Keys;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import apistub.ApiServerStub;

/**
 * A push message becomes a notification that opens its link in the web system.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private ApiServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = AppHost.boot();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void pushNotificationOpensItsLinkInTheWebView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://web.host.example/m/notice/15";
        RemoteMessage message = new RemoteMessage.Builder("12345@fcm.googleapis.com")
                .addData("title", "입고 알림").addData("message", "12가3456 차량이 입고되었습니다").addData("url", url)
                .build();
        // The device's notification sound.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Robolectric's MediaPlayer shadow rejects a data source it has no MediaInfo for, so this
        // lets the sound URI be played while the message is handled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // The first broadcast sent must be the push action, limited to the app's own package.
        Intent rebroadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Keys.IntentKeys.INTENT_FILTER_PUSH.getCode(), rebroadcast.getAction());
        assertEquals(app.getPackageName(), rebroadcast.getPackage());
        // The notification is looked up by id 0, so the service must post it under that id.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("입고 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("12가3456 차량이 입고되었습니다", notification.extras.getString(Notification.EXTRA_TEXT));

        // send() fires the PendingIntent; Robolectric records the resulting activity start on the
        // application, and the next line reads it.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The recorded intent is passed in, so MainActivity starts with the url as it would from a
        // tap on a device.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // idleFor runs main-looper tasks that are due within 500 ms, including posted work that
        // loads the url.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WebView webView = AppHost.webView(activity);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Back goes back in the web page's history first (both pages loaded, as a device's WebView would).
        shadowOf(webView).pushEntryToHistory(BuildConfig.WEB_DOMAIN);
        // Two entries make canGoBack true, so onBack must step back instead of calling finish.
        shadowOf(webView).pushEntryToHistory(url);
        activity.onBackPressed();
        // Exactly one goBack, and the activity is not finishing.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
