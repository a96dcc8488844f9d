/*
 * Exercises the caller lookup along every path that starts it: phone-state broadcasts,
 * CallService's own call-state listener, CallJobService and CallJobIntentService. Each path sends
 * a CALL_SVC packet to the stub. A number the stub knows shows the floating view with the car's
 * details, and the idle state removes it. setUp boots a fresh app and stores the center and member
 * numbers that the packet header must carry. Queued lookups are counted as WorkManager work tagged
 * with CallWorker's class name.
 */
package com.zalvorio.carposmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.zalvorio.carposmobile.AppHost;
import com.zalvorio.carposmobile.CallWorker;
import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import apistub.ApiServerStub;

/**
 * A ringing call shows the caller's car over the screen, and the idle state removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerOverlayTest {
    private ApiServerStub stub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        stub = AppHost.boot();
        context = RuntimeEnvironment.getApplication();
        // The lookup packet's HDR must carry these two values; the first test checks them.
        PreferenceUtil.getInstance(context).putString("CENTER_SEQ", "7");
        PreferenceUtil.getInstance(context).putString("MBER_SEQ", "21");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Sends the broadcast the system sends on a call-state change, then idles the main looper so
     * the receivers have run before this returns.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * get() blocks until WorkManager answers, so the count is current when it is read.
     */
    private List<WorkInfo> callWork() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag(CallWorker.class.getName()).get();
    }

    /**
     * Reads a text from the floating view held by the application; call this only while the view
     * is shown, or findViewById runs on null.
     */
    private String text(int id) {
        return ((TextView) CarposApplcation.getInstance().getFloatyView().findViewById(id)).getText().toString();
    }

    @Test
    public void listedCallerIsShownUntilTheLineGoesIdle() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01012345678");
        // The lookup answers off the main thread, so waitFor keeps idling the main looper until
        // the view has been added.
        AppHost.waitFor("the overlay", () -> CarposApplcation.getInstance().getFloatyView() != null);

        // The number is shown with dashes: 01012345678 appears as 010-1234-5678.
        assertEquals("010-1234-5678", text(R.id.tv_number));
        assertEquals("12가3456", text(R.id.tv_vehicle_number));
        assertEquals("쏘나타", text(R.id.tv_vehicle_type));
        assertEquals("김민수", text(R.id.tv_vehicle_owner));
        assertEquals("45200", text(R.id.tv_vehicle_miles));
        assertEquals("엔진오일 교환", text(R.id.tv_vehicle_check));
        // The header of the first CALL_SVC packet the stub received holds the two preference
        // values set in setUp.
        JsonObject header = stub.received("CALL_SVC").get(0).getAsJsonObject("HDR");
        assertEquals("7", header.get("CENTER_SEQ").getAsString());
        assertEquals("21", header.get("MBER_SEQ").getAsString());

        // While it is shown, another ring queues no work.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01012345678");
        // Still one work item after the second ring, so a ring while the view is shown queues no
        // new lookup.
        assertEquals(1, callWork().size());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "01012345678");
        AppHost.waitFor("the overlay to go", () -> CarposApplcation.getInstance().getFloatyView() == null);
    }

    @Test
    public void unknownCallerShowsNothing() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0311112222");
        // Both conditions are needed: a work item must exist, and it must have finished. An
        // unknown caller still ends in SUCCEEDED.
        AppHost.waitFor("the call work to end", () -> !callWork().isEmpty() && callWork().get(0).getState().isFinished());

        assertEquals(WorkInfo.State.SUCCEEDED, callWork().get(0).getState());
        // Exactly one lookup was sent, and no view appeared for it.
        assertEquals(1, stub.received("CALL_SVC").size());
        assertNull(CarposApplcation.getInstance().getFloatyView());
    }

    @Test
    public void callServiceListensFromItsStartWithOneListener() throws Exception {
        // Started while the screen is on, as MainActivity starts it.
        Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);

        // setCallState notifies the listener that CallService registered, with no broadcast
        // involved.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "02-555-0101");
        AppHost.waitFor("the overlay", () -> CarposApplcation.getInstance().getFloatyView() != null);
        assertEquals("34나7890", text(R.id.tv_vehicle_number));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "02-555-0101");
        // Checked with no looper idle after setCallState, so the view must be removed within the
        // idle-state callback itself.
        assertNull(CarposApplcation.getInstance().getFloatyView());

        // The screen comes on twice; the next call is still looked up once.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Two screen-on events in a row; if each added a listener, one ring would queue more than
        // one lookup.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "02-555-0101");
        AppHost.waitFor("the overlay", () -> CarposApplcation.getInstance().getFloatyView() != null);
        // Two work items in all: one for the first ring and one for this ring, so the screen-on
        // events added no listener.
        assertEquals(2, callWork().size());
    }

    @Test
    public void jobLookupsThatTheServerFailsEndQuietly() throws Exception {
        // From here on the stub answers every request with HTTP 500.
        stub.failWith(500);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        extras.putString(TelephonyManager.EXTRA_INCOMING_NUMBER, "01012345678");
        CallJobService job = Robolectric.buildService(CallJobService.class).create().get();
        // Job id 10101 with the ringing extras. A true result means the job keeps running after
        // onStartJob returns and finishes later.
        assertTrue(job.onStartJob(new JobParameters(null, null, 10101, extras, null, null, 0,
                false, false, false, null, null, null)));
        AppHost.waitFor("the job to end", () -> shadowOf(job).getIsJobFinished());
        // The job finishes without asking to be rescheduled, so a failed lookup is not retried.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());

        Intent ringing = new Intent();
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01012345678");
        // onHandleWork runs directly on the test thread with the same extras the job got.
        Robolectric.buildService(CallJobIntentService.class).create().get().onHandleWork(ringing);
        AppHost.waitFor("the second lookup", () -> stub.received("CALL_SVC").size() == 2);
        // The sleep and idle give any late main-thread work time to run before the view is checked
        // to be still absent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CarposApplcation.getInstance().getFloatyView());
    }
}
