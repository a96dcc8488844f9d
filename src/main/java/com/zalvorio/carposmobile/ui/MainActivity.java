/*
 * Bridges a WebFragment page to native phone features: it opens links from launch and new intents
 * in the page, starts the call-state foreground service, fetches the messaging token, requests
 * runtime and overlay permissions, and starts photo capture and plate recognition. Its largest job
 * is batch SMS sending. A JSON request is parsed into SMSModel entries on SEND_LIST_QUEUE, and a
 * background worker sends them one at a time, waiting on sendWaitLock until a send report wakes
 * it. The collected results go into a PacketDto that responseSMSResult posts to the server.
 * sendMessages and sendMultipleMessages use the shared send and delivery receivers,
 * currentSMSModel and handler, while sendMessages2 and sendMultipleMessages2 use per-message
 * receivers from sendSMS that feed an OnCallback.
 */
package com.zalvorio.carposmobile.ui;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.Keys;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.models.Header;
import com.zalvorio.carposmobile.models.MultiResult;
import com.zalvorio.carposmobile.models.SMSModel;
import com.zalvorio.carposmobile.models.SMSModelRequester;
import com.zalvorio.carposmobile.models.SMSResponseBody;
import com.zalvorio.carposmobile.models.SMSResult;
import com.zalvorio.carposmobile.net.RestfulAdapter;
import com.zalvorio.carposmobile.service.CallService;
import com.zalvorio.carposmobile.service.HeaderDto;
import com.zalvorio.carposmobile.service.PacketDto;
import com.zalvorio.carposmobile.utils.Logger;
import com.zalvorio.carposmobile.utils.PreferenceUtil;
import com.zalvorio.carposmobile.utils.RecognizeCarNumber;
import com.zalvorio.carposmobile.web.WebFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import lombok.NonNull;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Set by whatever wants to handle the back key itself; while it is non-null, onBackPressed
     * calls it instead of the default, so back no longer finishes the activity.
     */
    protected OnKeyBackPressedListener mOnKeyBackPressedListener;

    /**
     * Callback for the back key; the listener decides what back does, for example moving back in
     * the web page's history.
     */
    public interface OnKeyBackPressedListener {
        void onBack();
    }

    /**
     * Passing null restores the default back behaviour; a new listener replaces the previous one.
     */
    public void setOnKeyBackPressedListener(OnKeyBackPressedListener listener) {
        mOnKeyBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (mOnKeyBackPressedListener != null) {
            mOnKeyBackPressedListener.onBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called from onCreate on each creation; the channel id and name come from string resources,
     * so notifications sent on that id use default importance with vibration.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), name, importance);
            channel.enableVibration(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Built in onCreate and used by recognizeCarNumber, onActivityResult and the saved-state
     * callbacks, so those must not run before onCreate has set it.
     */
    private RecognizeCarNumber mRecognizeCarNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The listener reads webFragment when a result arrives, not now, so assigning webFragment
        // a few lines later is in time; the recognized plate and image path go straight to the
        // page.
        mRecognizeCarNumber = new RecognizeCarNumber(this, new RecognizeCarNumber.ResultListener() {
            @Override
            public void setRecognizeCarNumber(String carNumber, String imgPath) {
                webFragment.setRecognizeCarNumber(carNumber, imgPath);
            }
        });

        // The layout must hold a WebFragment under contentFrame; changeUri, the listener above and
        // the saved-state methods all use this reference without a null check.
        webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);

        // The floating button opens PhotoActivity with no extras, the same as uploadPhotos with a
        // null or empty car number.
        final View fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PhotoActivity.class);
                startActivity(intent);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Shows the caller's car: listens to the call state after the screen comes on.
        ContextCompat.startForegroundService(this, new Intent(this, CallService.class));

        //--------------------------------------------- FCM
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    // Runs when the token request finishes; on failure the token field keeps its
                    // empty default and only a warning is logged.
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get the FCM registration token
                        token = task.getResult();
                        // The token is stored in the field and logged; nothing else in this class
                        // reads it.
                        String msg = String.format("token : %s", token);

                        Logger.debug(msg);
                    }
                });
        // Runtime permissions and the overlay check exist from API 23; on older releases these
        // permissions are granted at install, so both steps are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All listed permissions are asked for together when any one is missing; the answer
            // arrives in onRequestPermissionsResult under INITIAL_REQUEST.
            if (!checkPermission()) {
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            }
            // Opens the system overlay setting for this package; the return comes to
            // onActivityResult with REQUEST_CODE, and this class does not check the setting again
            // afterwards.
            if (!Settings.canDrawOverlays(this)) {
                Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(overlay, REQUEST_CODE);
            }
        }

        // The shared SENT and DELIVERED receivers live from here until onDestroy unregisters them;
        // they serve the sendSMS2 path used by sendMessages and sendMultipleMessages.
        registerReceiver(send, new IntentFilter(SENT));
        registerReceiver(delivery, new IntentFilter(DELIVERED));

        // The launch intent is handled 500 ms later on the main thread, after onCreate has
        // returned and the fragment is attached, instead of during onCreate.
        if (getIntent() != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeUri(MainActivity.this.getIntent());
                }
            }, 500);
        }
    }



    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.debug("");

        if (intent != null) {
            // Uri 변경
            changeUri(intent);
        }
    }

    /**
     * Two sources lead to navigation: an intent whose action matches the open-browser key carries
     * the target as its data URI, and any other intent may carry it as a string extra under the
     * link key. An open-browser intent without data, or extras without the link key, leaves the
     * page unchanged.
     */
    private void changeUri(Intent intent) {
        Logger.debug("");
        Logger.debug("intent=>" + intent.toString());
        if (intent.getAction() != null && intent.getAction().equals(Keys.IntentKeys.INTENT_FILTER_OPEN_BROWSER.getCode())) {
            Uri uri = intent.getData();

            if (uri == null) {
                return;
            }

            Logger.debug("uri=>" + uri.toString());

            // Uri 변경
            changeUri(uri);
        } else if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Logger.debug("extras=>" + extras.toString());

            // For example, an intent whose extras map the link key to a URL string is parsed with
            // Uri.parse and handed to the fragment.
            if (extras.containsKey(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_LINK.getCode())) {
                String link_url = extras.getString(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_LINK.getCode());
                Logger.debug("link_url=>" + link_url.toString());

                // Uri 변경
                changeUri(Uri.parse(link_url));
            }
        }
    }

    /**
     * Every navigation from intents ends here, so webFragment must already be set.
     */
    private void changeUri(Uri uri) {
        webFragment.goUri(uri);
    }

    /**
     * Unregisters the pair registered in onCreate; the per-message receivers made in sendSMS
     * unregister themselves when their report arrives.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(send);
        unregisterReceiver(delivery);
    }

    /**
     * Each call builds a new dialog that the user cannot cancel and replaces the progressDialog
     * reference; dismissProgress closes only the dialog held at that moment. It creates UI, so it
     * must be called on the main thread.
     */
    public void showProgress(final String message) {

        Logger.debug("showProgress : " + message);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();

    }

    /**
     * Clears the reference after dismissing, so a second call finds null and does nothing; an
     * exception while dismissing, for example when the window is gone, is logged rather than
     * thrown.
     */
    void dismissProgress() {

        Logger.debug("dismissProgress : ");

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * String codes written into each result's result field for the server: SUCCESS is "1" and
     * FAILED is "2".
     */
    enum SMSResultEnum {
        SUCCESS("1"), FAILED("2");

        String value;

        SMSResultEnum(String value) {
            this.value = value;
        }
    }

    /**
     * Set in onCreate from the layout; page navigation, recognition results and saved state all go
     * through it.
     */
    WebFragment webFragment;
    ProgressDialog progressDialog;

    /**
     * Broadcast actions fired by the PendingIntents of sendSMS2 and matched by the receivers
     * registered in onCreate.
     */
    private static String SENT = "SMS_SENT";
    private static String DELIVERED = "SMS_DELIVERED";
    /**
     * Milliseconds the sendMessages and sendMultipleMessages workers pause after each report
     * before sending the next message.
     */
    private static int SEND_INTERVAL = 100;
    /**
     * Pending messages shared by all four send methods; a worker thread polls one entry at a time
     * and sends it.
     */
    final ConcurrentLinkedQueue<SMSModel> SEND_LIST_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * The message the sendSMS2 path is sending now; the shared receivers book each report to
     * whatever this holds when the report arrives.
     */
    SMSModel currentSMSModel;
    /**
     * Results for the SMS_SND_RSLT request, filled by the shared receivers and drained by the
     * sendMessages worker.
     */
    ConcurrentLinkedQueue<SMSResult> smsResultList = new ConcurrentLinkedQueue<>();
    /**
     * Results keyed by sms_seq for the HP_SMS_SND_RSLT request, filled by the shared receivers and
     * drained by the sendMultipleMessages worker.
     */
    ConcurrentLinkedQueue<MultiResult> multiResults = new ConcurrentLinkedQueue<>();
    /**
     * Monitor on which every sending worker waits; each notify wakes one waiting worker so it can
     * move to the next message.
     */
    final Object sendWaitLock = new Object();

    /**
     * Turns the result code of a sent report into a SUCCESS or FAILED entry for currentSMSModel; a
     * code outside the listed cases adds no entry but still wakes the worker.
     */
    final BroadcastReceiver send = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("2-1.RECEIVER  SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.debug("2-2.sendSMS SMS sent data:" + currentSMSModel.toString());

                    // A non-empty cust_seq selects the single-request result list; an empty one
                    // selects the multiple-request list. For example, a model with an empty
                    // cust_seq and sms_seq "7" sent with RESULT_OK adds MultiResult("7", "1") to
                    // multiResults.
                    if (!currentSMSModel.getCust_seq().isEmpty()) {
                        smsResultList.add(new SMSResult(currentSMSModel.getPhone_number(), currentSMSModel.getCust_seq(), SMSResultEnum.SUCCESS.value));
                    } else {
                        multiResults.add(new MultiResult(currentSMSModel.getSms_seq(), SMSResultEnum.SUCCESS.value));
                    }
                    break;
                // error cases fall through: each logs its own message and the ones below it
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Logger.debug("Generic failure");
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.debug("No service");
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Logger.debug("Null PDU");
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.debug("Radio off");

                    if (!currentSMSModel.getCust_seq().isEmpty()) {
                        smsResultList.add(new SMSResult(currentSMSModel.getPhone_number(), currentSMSModel.getCust_seq(), SMSResultEnum.FAILED.value));
                    } else {
                        multiResults.add(new MultiResult(currentSMSModel.getSms_seq(), SMSResultEnum.FAILED.value));
                    }
                    break;
            }

            Logger.info("2-3.RECEIVER  WAITLOCK NOTIFY SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
            // Notifies only after the entry is stored, so when the worker drains its list the
            // result for this message is already there.
            synchronized (sendWaitLock) {
                sendWaitLock.notify();
            }
        }
    };

    /**
     * Books delivery reports the same way as sent reports: RESULT_OK gives SUCCESS,
     * RESULT_CANCELED gives FAILED, and any other code adds nothing but still wakes the worker.
     */
    final BroadcastReceiver delivery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.debug("2-1.sendSMS SMS delivered" + currentSMSModel.toString());

                    if (!currentSMSModel.getCust_seq().isEmpty()) {
                        smsResultList.add(new SMSResult(currentSMSModel.getPhone_number(), currentSMSModel.getCust_seq(), SMSResultEnum.SUCCESS.value));
                    } else {
                        multiResults.add(new MultiResult(currentSMSModel.getSms_seq(), SMSResultEnum.SUCCESS.value));
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    Logger.debug("SMS not delivered");
                    if (!currentSMSModel.getCust_seq().isEmpty()) {
                        smsResultList.add(new SMSResult(currentSMSModel.getPhone_number(), currentSMSModel.getCust_seq(), SMSResultEnum.FAILED.value));
                    } else {
                        multiResults.add(new MultiResult(currentSMSModel.getSms_seq(), SMSResultEnum.FAILED.value));
                    }
                    break;
            }

            Logger.info("2-2.RECEIVER  WAITLOCK NOTIFY SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
            synchronized (sendWaitLock) {
                sendWaitLock.notify();
            }
        }
    };

    <T> boolean isExist(List<T> list, T t) {
        // Reports whether the list already holds an entry with the same key as t: cust_seq for
        // SMSResult and sms_seq for MultiResult, compared ignoring case. An empty list returns
        // false, and entries of other types never match.
        boolean flag = false;
        for (T value : list) {
            if (value instanceof SMSResult) {
                if ((((SMSResult) value).getCust_seq()).equalsIgnoreCase(((SMSResult) t).getCust_seq())) {
                    flag = true;
                    break;
                }
            } else if (value instanceof MultiResult) {
                if ((((MultiResult) value).getSms_seq()).equalsIgnoreCase(((MultiResult) t).getSms_seq())) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Sends one model's text and asks for a sent report through the shared SENT action; the report
     * reaches the send receiver registered in onCreate.
     */
    private void sendSMS2(final SMSModel smsModel) {
        int messageFlag;

        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set there
        // together with FLAG_UPDATE_CURRENT; older releases use no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            messageFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            messageFlag = 0;

        // Only the sent report is asked for: the loop waits for one report per message, and a
        // later delivery report would be booked to the next message.
        PendingIntent sent = PendingIntent.getBroadcast(this, 0, new Intent(SENT), messageFlag);

        final SmsManager smsManager = SmsManager.getDefault();
        // The length test counts bytes in the platform default charset, not characters. For
        // example, a 40-character ASCII text is 40 bytes and goes out as one message, while an
        // 80-byte text takes the multipart path.
        if (smsModel.getMessage().getBytes().length >= 80) {
            // divideMessage cuts the text into parts that each fit one SMS; the list passed on
            // holds a single sent PendingIntent whatever the number of parts, and no delivery
            // intents.
            ArrayList<String> parts = smsManager.divideMessage(smsModel.getMessage());
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            sentIntents.add(sent);

            smsManager.sendMultipartTextMessage(smsModel.getPhone_number(), null, parts, sentIntents, null);
        } else {
            smsManager.sendTextMessage(smsModel.getPhone_number(), null, smsModel.getMessage(), sent, null);
        }
    }

    /**
     * Parses an SMSModelRequester whose one message text is copied onto each phone_numbers entry,
     * then builds an SMS_SND_RSLT packet carrying the caller's center_seq and member_seq. A worker
     * sends the queued models one by one, waiting on sendWaitLock for each report, then moves
     * smsResultList into the body and passes the packet to handler. The progress dialog is shown
     * on the calling thread once the worker has started.
     */
    public void sendMessages(final String json, final String center_seq, final String member_seq) {
        Logger.info("=======================================================================================");
        Logger.info(String.format("center_seq=%s , member_seq=%s , json = %s", center_seq, member_seq, json));
        SMSModelRequester smsModelRequester = new Gson().fromJson(json, SMSModelRequester.class);
        final PacketDto packetDto = new PacketDto<>();

        // The response body is built from the parsed request, and the worker later adds the
        // collected results to its phone_numbers list.
        final SMSResponseBody smsResponseBody = new SMSResponseBody(smsModelRequester);

        Header header = new Header();
        header.setVersion("1.0");
        header.setCommand("SMS_SND_RSLT");
        header.setCenter_seq(center_seq);
        header.setMember_seq(member_seq);

        packetDto.setHeader(header);
        packetDto.setBody(smsResponseBody);

        for (SMSModel smsModel : smsModelRequester.getPhone_numbers()) {
            smsModel.setMessage(smsModelRequester.getMessage());
            SEND_LIST_QUEUE.add(smsModel);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty phone_numbers list skips the loop, so a packet with no new results is
                // posted straight away.
                while (!SEND_LIST_QUEUE.isEmpty()) {
                    // currentSMSModel is set before the send starts, so a receiver that fires for
                    // this message books its result to this model.
                    currentSMSModel = SEND_LIST_QUEUE.poll();

                    // The send call runs on its own short thread, while this worker goes on to
                    // wait on the lock.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSMS2(currentSMSModel);
                        }
                    });

                    thread.start();

                    // wait until the sent/delivered receiver reports back
                    synchronized (sendWaitLock) {
                        try {
                            sendWaitLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // After each report the worker pauses SEND_INTERVAL ms (100) before polling
                    // again.
                    try {
                        Thread.sleep(SEND_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Empties the concurrent list into the body; the body then holds one entry for
                // each sent or delivery report the receivers booked.
                while (!smsResultList.isEmpty()) {
                    smsResponseBody.getPhone_numbers().add(smsResultList.poll());
                }
                // The packet crosses to the main thread through handler, which dismisses the
                // progress dialog and starts the upload there.
                Message message = new Message();
                message.obj = packetDto;
                handler.sendMessage(message);
                Logger.info("1-7.THREAD  END " + SEND_LIST_QUEUE.size());
            }
        });
        thread.start();

        showProgress("문자 발송중입니다.");
    }

    /**
     * Same flow as sendMessages, but each parsed SMSModel keeps its own message text, results are
     * read from multiResults, and the body is a plain list of MultiResult under the
     * HP_SMS_SND_RSLT command.
     */
    public void sendMultipleMessages(final String json, final String center_seq, final String member_seq) {
        Logger.info(String.format("center_seq=%s , member_seq=%s , json = %s", center_seq, member_seq, json));
        List<SMSModel> smsModels = new Gson().fromJson(json, new TypeToken<List<SMSModel>>() {}.getType());
        final PacketDto packetDto = new PacketDto<>();

        final List<MultiResult> smsResponseBody = new ArrayList<>();

        Header header = new Header();
        header.setVersion("1.0");
        header.setCommand("HP_SMS_SND_RSLT");
        header.setCenter_seq(center_seq);
        header.setMember_seq(member_seq);
        packetDto.setHeader(header);
        packetDto.setBody(smsResponseBody);

        // The models are queued as parsed; no message text is copied onto them here.
        for (SMSModel smsModel : smsModels) {
            SEND_LIST_QUEUE.add(smsModel);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!SEND_LIST_QUEUE.isEmpty()) {
                    currentSMSModel = SEND_LIST_QUEUE.poll();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSMS2(currentSMSModel);
                        }
                    });
                    thread.start();
                    synchronized (sendWaitLock) {
                        try {
                            sendWaitLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(SEND_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Moves every queued MultiResult into the body list before the packet is handed to
                // handler.
                while (!multiResults.isEmpty()) {
                    smsResponseBody.add(multiResults.poll());
                }
                Message message = new Message();
                message.obj = packetDto;
                handler.sendMessage(message);
                Logger.info("1-7.THREAD  END " + SEND_LIST_QUEUE.size());
            }
        });
        thread.start();

        showProgress("문자 발송중입니다.");
    }

    /**
     * Incremented on each sendSMS call and never reset, so the action names built from it stay
     * distinct for the activity's lifetime; for example the third call uses "SMS_SENT_3" and
     * "SMS_DELIVERED_3".
     */
    int smsRequestCount;

    /**
     * Receives one SMSResult or MultiResult per report; implementations cast the result to the
     * type their request expects.
     */
    public interface OnCallback {
        <T> void onResult(T result);
    }

    /**
     * Sends one model as a single text message and reports through callback; both the sent and the
     * delivery receiver may fire, so a message can produce two callback calls. Callers therefore
     * ignore a second result with the same key.
     */
    private void sendSMS(final SMSModel smsModel, final OnCallback callback)
    {
        Logger.info("2-1.sendSMS data:" +  smsModel.toString());

        int messageFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            messageFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        // Actions of this message alone, so neither the shared receivers nor an earlier
        // message's receivers take its reports.
        final String sentAction = "SMS_SENT_" + (++smsRequestCount);
        final String deliveredAction = "SMS_DELIVERED_" + smsRequestCount;
        // Both PendingIntents use request code 0, but their distinct actions make them separate
        // intents, so one message's PendingIntent does not replace another's.
        PendingIntent sentIntent = PendingIntent.getBroadcast(this,0, new Intent(sentAction), messageFlag);
        PendingIntent deliveredIntent  = PendingIntent.getBroadcast(this,0, new Intent(deliveredAction),messageFlag);

        //---when the SMS has been sent---
        final BroadcastReceiver sentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Logger.debug("2-2.sendSMS SMS sent data:" + smsModel.toString());
                        // A non-empty cust_seq yields an SMSResult carrying phone number and
                        // cust_seq; otherwise a MultiResult keyed by sms_seq is produced.
                        if (!smsModel.getCust_seq().isEmpty()) {
                            callback.onResult(new SMSResult(smsModel.getPhone_number(), smsModel.getCust_seq(), SMSResultEnum.SUCCESS.value));
                        } else {
                            callback.onResult(new MultiResult(smsModel.getSms_seq(), SMSResultEnum.SUCCESS.value));
                        }
                        break;
                    // error cases fall through: each logs its own message and the ones below it
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Logger.debug("Generic failure");
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Logger.debug("No service");
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Logger.debug("Null PDU");
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Logger.debug("Radio off");
                        if (!smsModel.getCust_seq().isEmpty()) {
                            callback.onResult(new SMSResult(smsModel.getPhone_number(), smsModel.getCust_seq(), SMSResultEnum.FAILED.value));
                        } else {
                            callback.onResult(new MultiResult(smsModel.getSms_seq(), SMSResultEnum.FAILED.value));
                        }
                        break;
                }
                // Each receiver handles one report and then removes itself, so receivers do not
                // pile up across a batch.
                unregisterReceiver(this);
            }
        };
        //---when the SMS has been delivered---
        final BroadcastReceiver deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // RESULT_OK gives SUCCESS and RESULT_CANCELED gives FAILED; any other code calls
                // back nothing and just unregisters.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Logger.debug("2-3.sendSMS SMS delivered" + smsModel.toString());
                        if (!smsModel.getCust_seq().isEmpty()) {
                            callback.onResult(new SMSResult(smsModel.getPhone_number(), smsModel.getCust_seq(), SMSResultEnum.SUCCESS.value));
                        } else {
                            callback.onResult(new MultiResult(smsModel.getSms_seq(), SMSResultEnum.SUCCESS.value));
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        Logger.debug("SMS not delivered");
                        if (!smsModel.getCust_seq().isEmpty()) {
                            callback.onResult(new SMSResult(smsModel.getPhone_number(), smsModel.getCust_seq(), SMSResultEnum.FAILED.value));
                        } else {
                            callback.onResult(new MultiResult(smsModel.getSms_seq(), SMSResultEnum.FAILED.value));
                        }
                        break;
                }
                // Unregistered after its first delivery report, the same as the sent receiver.
                unregisterReceiver(this);
            }
        };
//---register the two broadcast receivers---
        registerReceiver(sentReceiver, new IntentFilter(sentAction));
        // Both receivers are registered before sending, so even a report that comes back at once
        // finds them in place.
        registerReceiver(deliveredReceiver, new IntentFilter(deliveredAction));
        SmsManager smsManager = SmsManager.getDefault();
        // The text goes out as one message with no length check, unlike sendSMS2.
        smsManager.sendTextMessage(smsModel.getPhone_number(), null, smsModel.getMessage(), sentIntent, deliveredIntent);
    }

    /**
     * From API 28 the long version code is read; earlier releases read the int field. A failed
     * package lookup is logged and 0 is returned.
     */
    public long getVersionCode() {
        long versionCode = 0;
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("getVersionInfo :" + e.getMessage());
        }

        Logger.debug("versionCode:" + versionCode);
        return versionCode;
    }

    /**
     * Opens PhotoActivity and passes the car number under CAR_NUMBER; a null or empty number
     * leaves the extras bundle empty.
     */
    public void uploadPhotos(String carNumber) {

        Intent intent = new Intent(MainActivity.this, PhotoActivity.class);
        Bundle extras = new Bundle();
        if (carNumber != null && !carNumber.isEmpty()) {
            extras.putString("CAR_NUMBER", carNumber);
        }
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Stores the two values in preferences under the keys CENTER_SEQ and MBER_SEQ, replacing any
     * earlier values.
     */
    public void setCenterInfo(String center_code, String member_info) {

        PreferenceUtil.getInstance(getApplicationContext()).putString("CENTER_SEQ", center_code);
        PreferenceUtil.getInstance(getApplicationContext()).putString("MBER_SEQ", member_info);
    }

    /**
     * The info argument is only logged; the plate and image path come back through the listener
     * set in onCreate.
     */
    public void recognizeCarNumber(String info) {

        Logger.info("recognizeCarNumber : " + info);

        mRecognizeCarNumber.startCapture();
    }

    /**
     * Copies the response body in 4096-byte chunks into a new, uniquely named temporary .apk file
     * in the app's external files directory, returning the file's absolute path, or "" on an
     * IOException. For example, a 10000-byte body may be read as 4096, 4096 and 1808 bytes before
     * read returns -1.
     */
    private String writeResponseBodyToDisk(ResponseBody body) {

        String targetPath = getExternalFilesDir(null).getAbsolutePath();
        try {
            File apkFile = File.createTempFile("carposmobile", ".apk", new File(targetPath));

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // contentLength can be -1 when the size is unknown; the value is only logged, and
                // the copy stops at end of stream whatever it says.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(apkFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Logger.debug("File Download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();
                return apkFile.getAbsolutePath();

            } catch (IOException e) {
                dismissProgress();
                return "";
            } finally {
                // Runs on every exit from the copy, so the progress dialog is dismissed whether it
                // succeeds or fails.
                dismissProgress();

                // Both streams are closed here whether the copy succeeded or not; a stream that
                // was never opened is still null and is skipped.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            dismissProgress();
            return "";
        }
    }

    /**
     * Shows a titled message with a single OK button that just closes it; it builds UI, so callers
     * must be on the main thread.
     */
    void showAlertDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));

        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK Action
            }
        });
        builder.show();
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; packets sent from the worker threads are handled on the main thread, where the
     * dialog can be dismissed and the upload started.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closes the sending dialog first, because responseSMSResult opens its own progress
            // dialog for the upload.
            dismissProgress();
            responseSMSResult((PacketDto) msg.obj);
        }
    };



    /**
     * Empty until the messaging token request succeeds.
     */
    String token = "";

    /*
     * SMS 전송결과 서버로 전송
     * Header의 Command가 "HP_SMS_SND_RSLT"일 경우 Body 부분은 sms_seq, result로 구성한다.
     * Header의 Command가 "SMS_SND_RSLT"일 경우 Body 부분은 phone_number, cust_seq, result로 구성한다.
     */
    void responseSMSResult(PacketDto packetDto) {

        // Logs the packet as JSON, then posts it asynchronously to the configured API domain. The
        // upload counts as accepted only when the response header's RET equals "OK" ignoring case;
        // any other RET logs the header's MSG. Errors while parsing the response, such as an empty
        // body, are caught as RuntimeException and logged.
        Logger.info("json => " + new Gson().toJson(packetDto));

        RestfulAdapter.getInstance(getApplicationContext(), CarposApplcation.getInstance().getHttpApiDomain())
                .doPost(packetDto)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Logger.debug("response => " + response.body());
                        dismissProgress();
                        try {
                            // The response is read generically, with a HeaderDto header and a
                            // HashMap body, because only the header fields are checked.
                            Type responseType = new TypeToken<PacketDto<HeaderDto, HashMap>>(){}.getType();
                            PacketDto<HeaderDto, HashMap> packetDto = new Gson().fromJson(response.body(), responseType);

                            if (!packetDto.getHeader().getRET().equalsIgnoreCase("OK")) {
                                Logger.error(packetDto.getHeader().getMSG());
                                return;
                            }

                            showAlertDialog("문자를 전송하였습니다");
                        } catch (RuntimeException e) {
                            Logger.error(e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        Logger.error(t.getLocalizedMessage());
                    }
                });

        // The dialog is shown after enqueue, but the callbacks are posted to the main thread and
        // cannot run before this method returns, so they always find it to dismiss.
        showProgress("문자 발송 결과를 서버로 전송중입니다.");
    }

    /**
     * True only when all seven permissions are granted. INITIAL_PERMS also lists
     * FOREGROUND_SERVICE, which this check leaves out.
     */
    private boolean checkPermission() {
        return (hasPermission(Manifest.permission.READ_PHONE_STATE) &&
                hasPermission(Manifest.permission.ACCESS_NETWORK_STATE) &&
                hasPermission(Manifest.permission.CAMERA) &&
                hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                hasPermission(Manifest.permission.READ_CALL_LOG) &&
                hasPermission(Manifest.permission.SEND_SMS));
    }

    /**
     * checkSelfPermission exists from API 23; callers reach this only inside the version check in
     * onCreate.
     */
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requested together in one call; the system prompts only for those dangerous permissions
     * still missing.
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.FOREGROUND_SERVICE
    };
    /**
     * Request codes compared when results return: INITIAL_REQUEST for the permission prompt,
     * REQUEST_CODE for the overlay settings screen.
     */
    private static final int INITIAL_REQUEST = 1237;
    private static final int REQUEST_CODE = 10101;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug("Permission Result : " + requestCode);

        // When a permission is still missing it logs each name with its grant result
        // (PERMISSION_GRANTED is 0, PERMISSION_DENIED is -1); nothing is requested again.
        if (requestCode == INITIAL_REQUEST) {
            if (!checkPermission()) {
                if (permissions != null) {
                    for (int i=0; i<permissions.length; i++) {
                        Logger.debug("permission : " + permissions[i] + ", " + grantResults[i]);
                    }
                }
            }
        }
    }

    /**
     * Same request and packet as sendMessages, but each message is sent through sendSMS with its
     * own receivers, and results reach a callback instead of the shared lists. The callback keeps
     * the first result per cust_seq and wakes the worker; once the queue is empty it also
     * schedules the upload.
     */
    public void sendMessages2(final String json, final String center_seq, final String member_seq) {

        Logger.info("=======================================================================================");
        Logger.info(String.format("center_seq=%s , member_seq=%s , json = %s", center_seq, member_seq, json));
        SMSModelRequester smsModelRequester = new Gson().fromJson(json, SMSModelRequester.class);
        final PacketDto packetDto = new PacketDto<>();

        final SMSResponseBody responseBody = new SMSResponseBody(smsModelRequester);

        Header header = new Header();
        header.setVersion("1.0");
        header.setCommand("SMS_SND_RSLT");
        header.setCenter_seq(center_seq);
        header.setMember_seq(member_seq);

        packetDto.setHeader(header);
        packetDto.setBody(responseBody);

        // The request's single message text is copied onto each model before it is queued.
        for (SMSModel smsModel : smsModelRequester.getPhone_numbers()) {
            smsModel.setMessage(smsModelRequester.getMessage());
            SEND_LIST_QUEUE.add(smsModel);
        }

        final OnCallback callback = new OnCallback() {
            @Override
            public <T> void onResult(T t) {
                Logger.info("result : " + t.toString());
                // The cast expects an SMSResult, which sendSMS produces when the model's cust_seq
                // is non-empty.
                SMSResult result = (SMSResult) t;
                // The first report per cust_seq is kept; for example, a sent SUCCESS recorded
                // first means a later delivery FAILED for the same cust_seq is dropped.
                if (!isExist(responseBody.getPhone_numbers(), result)) {
                    responseBody.getPhone_numbers().add(result);
                } else {
                    // A second report on a message already counted wakes nobody.
                    return;
                }

                Logger.info("IN_CALLBACK SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());

                // The worker polls a model before sending it, so the first report of the last
                // message finds the queue already empty. For example, with three numbers, the
                // third number's report schedules the upload.
                if (SEND_LIST_QUEUE.isEmpty()) {
                    // Receivers run on the main thread, so this Handler posts to the main looper,
                    // and the upload starts there 500 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            responseSMSResult(packetDto);
                        }
                    },500);
                    // The sending thread is waiting on the last message and ends now.
                    synchronized (sendWaitLock) {
                        sendWaitLock.notify();
                    }
                    return;
                }

                // Wakes the worker so it polls and sends the next queued model.
                synchronized (sendWaitLock) {
                    sendWaitLock.notify();
                    Logger.info("IN_CALLBACK WAITLOCK NOTIFY SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                }
                Logger.info("---------------------------------------------------------------------------------------");
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Looper.prepare();

                Logger.info("1-0.THREAD  START " + SEND_LIST_QUEUE.size());
                // The worker polls and sends one model at a time until the shared queue is empty.
                while (!SEND_LIST_QUEUE.isEmpty()) {
                    Logger.info("---------------------------------------------------------------------------------------");
                    Logger.info("1-1.THREAD  IN_THREAD SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                    // Each iteration keeps its model in a final local, so each sendSMS call and
                    // its receivers hold their own message rather than a shared field.
                    final SMSModel data = SEND_LIST_QUEUE.poll();
                    Logger.info("1-2.THREAD  IN_THREAD AFTER POOL SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                    Logger.info("1-3.THREAD  IN_THREAD AFTER POOL " + data.toString());

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSMS(data, callback);
                        }
                    });
                    thread.start();

                    // The worker blocks until the callback stores a new result and notifies; a
                    // duplicate report returns before notifying.
                    synchronized (sendWaitLock) {
                        try {
                            Logger.info("1-4.THREAD  IN_CALLBACK WAITLOCK WAIT SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                            sendWaitLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // A fixed 200 ms pause follows each report before the next message.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Nothing is left to handle on this thread, so its loop returns at once.
                android.os.Looper.myLooper().quitSafely();
                android.os.Looper.loop();
                // The dialog is dismissed on the main thread once the loop ends; the upload
                // scheduled by the callback then shows its own progress dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                Logger.info("1-5.THREAD  END " + SEND_LIST_QUEUE.size());
            }
        });

        thread.start();

        showProgress("문자 발송중입니다.");
    }

    // 여러개 발송
    public void sendMultipleMessages2(final String json, final String center_seq, final String member_seq) {

        // Same flow as sendMessages2, but each model keeps its own message text, results are
        // MultiResult entries keyed by sms_seq under HP_SMS_SND_RSLT, and there is no pause
        // between messages.
        Logger.info(String.format("center_seq=%s , member_seq=%s , json = %s", center_seq, member_seq, json));
        List<SMSModel> smsModels = new Gson().fromJson(json, new TypeToken<List<SMSModel>>() {}.getType());
        final PacketDto packetDto = new PacketDto<>();

        final List<MultiResult> multiResponseBody = new ArrayList<>();

        Header header = new Header();
        header.setVersion("1.0");
        header.setCommand("HP_SMS_SND_RSLT");
        header.setCenter_seq(center_seq);
        header.setMember_seq(member_seq);
        packetDto.setHeader(header);
        packetDto.setBody(multiResponseBody);

        for (SMSModel smsModel : smsModels) {
            SEND_LIST_QUEUE.add(smsModel);
        }

        final OnCallback callback = new OnCallback() {
            @Override
            public <T> void onResult(T t) {
                // The cast expects a MultiResult, which sendSMS produces when the model's cust_seq
                // is empty.
                MultiResult result = (MultiResult) t;
                // The first report per sms_seq is kept, so the sent report normally decides the
                // result and a later delivery report is dropped.
                if (!isExist(multiResponseBody, result)) {
                    multiResponseBody.add(result);
                } else {
                    // A second report on a message already counted wakes nobody.
                    return;
                }

                Logger.info("IN_CALLBACK SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());

                if (SEND_LIST_QUEUE.isEmpty()) {
                    // Runs on the main thread, so the sending dialog can be closed here before the
                    // upload shows its own.
                    dismissProgress();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            responseSMSResult(packetDto);
                        }
                    },500);
                    // The sending thread is waiting on the last message and ends now.
                    synchronized (sendWaitLock) {
                        sendWaitLock.notify();
                    }
                } else {
                    synchronized (sendWaitLock) {
                        sendWaitLock.notify();
                        Logger.info("IN_CALLBACK WAITLOCK NOTIFY SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                    }
                }
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Looper.prepare();
                // Each model is polled and sent in turn; the worker goes on as soon as the
                // callback notifies, with no delay.
                while (!SEND_LIST_QUEUE.isEmpty()) {
                    Logger.info("IN_THREAD SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                    final SMSModel data = SEND_LIST_QUEUE.poll();
                    Logger.info("IN_THREAD AFTER POOL SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                    Logger.info("IN_THREAD AFTER POOL " + data.toString());

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSMS(data, callback);
                        }
                    });
                    thread.start();

                    synchronized (sendWaitLock) {
                        try {
                            Logger.debug("IN_CALLBACK WAITLOCK WAIT SEND_LIST_QUEUE SIZE: " + SEND_LIST_QUEUE.size());
                            sendWaitLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Nothing is left to handle on this thread, so its loop returns at once.
                android.os.Looper.myLooper().quitSafely();
                android.os.Looper.loop();
                // Dismisses a sending dialog that is still shown once the loop ends.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
        thread.start();
        showProgress("문자 발송중입니다.");
    }

    /**
     * The recognizer and the fragment write into the same bundle, so their keys share one
     * namespace.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after the base class, so the recognizer's and the fragment's state sit alongside
        // the activity's own.
        mRecognizeCarNumber.onSaveInstanceState(outState);
        webFragment.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores in the same order as saving; both objects read their state back from this
        // bundle.
        mRecognizeCarNumber.onRestoreInstanceState(savedInstanceState);
        webFragment.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, including REQUEST_CODE from the overlay settings screen, so
        // the recognizer receives request codes it did not issue.
        mRecognizeCarNumber.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds nothing to the default handling of configuration changes.
        super.onConfigurationChanged(newConfig);
    }
}
