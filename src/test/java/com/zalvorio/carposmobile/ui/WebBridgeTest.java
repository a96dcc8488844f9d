/*
 * Drives the bridge methods the page script calls and checks the effects through Robolectric
 * shadows and the local API stub: texts handed to SmsManager, result packets posted to the server,
 * dialogs shown and the photo screen started. Before each test, setUp boots the stub and launches
 * MainActivity, and tearDown stops the stub afterwards. For one message at a time, radioReports
 * plays the radio's part. It waits until the app has handed over that SMS and a MainActivity
 * thread is blocked, then broadcasts the SENT report so the sender can move on. The tests
 * therefore call radioReports in the order the numbers appear in each request.
 */
package com.zalvorio.carposmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalvorio.carposmobile.AppHost;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.web.WebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import apistub.ApiServerStub;

/**
 * The page's calls through the script bridge, and SMS to customers.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private ApiServerStub stub;
    private MainActivity activity;
    private WebFragment.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        stub = AppHost.boot();
        activity = AppHost.launch();
        bridge = AppHost.bridge(activity);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Waits for the SMS to the number, then gives the radio's SENT report with the result code,
     * and a delivery report where one was asked for.
     */
    private void radioReports(String number, String message, int resultCode) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Matching the destination, not just a non-null entry, ties the wait to this number, and
        // senderIsWaiting delays the report until the app's thread is blocked waiting for it.
        AppHost.waitFor("the SMS to " + number, () -> sms.getLastSentTextMessageParams() != null
                && number.equals(sms.getLastSentTextMessageParams().getDestinationAddress())
                && senderIsWaiting());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        assertEquals(message, params.getText());
        // Clearing the last params makes the next call wait for a fresh message, even if the same
        // number came up again, instead of matching this one.
        sms.clearLastSentTextMessageParams();
        // The SENT intent saved in the PendingIntent is rebroadcast as an ordered broadcast whose
        // initial result code is resultCode, so the app's receiver reads it with getResultCode as
        // it would from the radio.
        activity.sendOrderedBroadcast(shadowOf(params.getSentIntent()).getSavedIntent(), null, null, null, resultCode, null, null);
        // Running the main looper lets the SENT receiver finish before any delivery report is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        // A delivery report goes out only for a message the radio reported as sent.
        if (params.getDeliveryIntent() != null && resultCode == Activity.RESULT_OK) {
            activity.sendOrderedBroadcast(shadowOf(params.getDeliveryIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        }
    }

    /** The sending thread waits for the SENT report before the next message. */
    private static boolean senderIsWaiting() {
        // Any WAITING thread with a frame whose class name starts with MainActivity's name counts,
        // so nested classes such as MainActivity$1 match as well.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.WAITING) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(MainActivity.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void sendMessagesTextsEachCustomerAndReportsTheResults() throws Exception {
        // The last two arguments, "7" and "21", come back in the result packet's header as
        // CENTER_SEQ and MBER_SEQ.
        bridge.sendMessages("{\"message\":\"차량 정비가 끝났습니다\",\"phone_numbers\":["
                + "{\"phone_number\":\"01012345678\",\"cust_seq\":\"81\"},"
                + "{\"phone_number\":\"01098765432\",\"cust_seq\":\"82\"}]}", "7", "21");
        radioReports("01012345678", "차량 정비가 끝났습니다", Activity.RESULT_OK);
        radioReports("01098765432", "차량 정비가 끝났습니다", Activity.RESULT_OK);
        AppHost.waitFor("the sent dialog", () -> "문자를 전송하였습니다".equals(AppHost.lastDialogMessage()));

        JsonObject packet = stub.received("SMS_SND_RSLT").get(0);
        assertEquals("7", packet.getAsJsonObject("HDR").get("CENTER_SEQ").getAsString());
        assertEquals("21", packet.getAsJsonObject("HDR").get("MBER_SEQ").getAsString());
        // The body repeats the request with upper-case keys, and each number gets STAT "1" for its
        // RESULT_OK report.
        assertEquals("{\"MESSAGE\":\"차량 정비가 끝났습니다\",\"PHONE_NUMBERS\":["
                + "{\"PHONE_NUMBER\":\"01012345678\",\"CUST_SEQ\":\"81\",\"STAT\":\"1\"},"
                + "{\"PHONE_NUMBER\":\"01098765432\",\"CUST_SEQ\":\"82\",\"STAT\":\"1\"}]}",
                packet.get("BDY").toString());
    }

    @Test
    public void sendMultipleMessagesReportsAFailedMessageToAServerThatFails() throws Exception {
        // From here the stub still records every packet but answers 500 with no body, so the
        // packet can be checked while the app sees a failing server.
        stub.failWith(500);
        bridge.sendMultipleMessages("[{\"phone_number\":\"01012345678\",\"sms_seq\":\"301\",\"message\":\"입고 안내\"},"
                + "{\"phone_number\":\"01098765432\",\"sms_seq\":\"302\",\"message\":\"출고 안내\"}]", "7", "21");
        radioReports("01012345678", "입고 안내", Activity.RESULT_OK);
        // This generic failure becomes STAT "2" for sms_seq 302 in the result packet.
        radioReports("01098765432", "출고 안내", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        AppHost.waitFor("the result packet", () -> !stub.received("HP_SMS_SND_RSLT").isEmpty());
        // The pause and the looper run give the app time to handle the 500 reply on the main
        // thread before the test checks that no dialog appeared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppHost.lastDialogMessage());

        assertEquals("[{\"SMS_SEQ\":\"301\",\"STAT\":\"1\"},{\"SMS_SEQ\":\"302\",\"STAT\":\"2\"}]",
                stub.received("HP_SMS_SND_RSLT").get(0).get("BDY").toString());
    }

    @Test
    public void centerInfoThenUploadPhotosOpensThePhotoScreenForTheCar() throws Exception {
        assertEquals(43, bridge.getVersionCode());
        bridge.setCenterInfo("7", "21");
        bridge.uploadPhotos("12가3456");

        // The intent that uploadPhotos started is used to build PhotoActivity, so the car number
        // and the seqs set just before are checked on the screen itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
        assertEquals("12가3456", ((EditText) photo.findViewById(R.id.et_vehicle_number)).getText().toString());
        assertEquals("7", photo.getCenter_seq());
        assertEquals("21", photo.getMber_seq());
        assertNull(AppHost.lastDialogMessage());
        assertFalse(photo.isFinishing());
    }
}
