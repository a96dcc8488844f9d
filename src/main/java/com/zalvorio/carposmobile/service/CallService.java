/*
 * A foreground service that watches call state and starts a customer lookup when the phone rings.
 * onCreate puts the service in the foreground with a notification and registers a screen-on
 * receiver. Each screen-on swaps in a fresh call-state listener, and onCreate runs that step at
 * once if the screen is already interactive. On a ring, the listener enqueues a one-time
 * CallWorker with the number, unless the application already shows an overlay. On idle, it asks
 * the application to hide the overlay.
 */
package com.zalvorio.carposmobile.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zalvorio.carposmobile.CallWorker;
import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.Keys;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.ui.MainActivity;
import com.zalvorio.carposmobile.utils.BundleUtil;
import com.zalvorio.carposmobile.utils.Logger;

public class CallService extends Service {
    /**
     * startJobService schedules CallJobService under this id.
     */
    private static final int JOB_ID = 10102;
    // The one call-state listener this service keeps; each screen-on replaces it.
    PhoneStateListener callStateListener;

    public CallService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("Service is created.....");
        // Going foreground happens first, because a service started as a foreground service must
        // call startForeground soon after it starts.
        startForegroundService();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen-on broadcasts are delivered only to receivers registered at runtime, so this
        // receiver is registered here rather than declared.
        registerReceiver(broadcastReceiver, filter);
        // Started with the screen already on: listen now, as the next screen-on would.
        if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            // Calling onReceive directly with a synthetic intent reuses the same listener setup
            // the next screen-on would run.
            broadcastReceiver.onReceive(this, new Intent(Intent.ACTION_SCREEN_ON));
        }

    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.debug("Screen went OFF");
            }else  if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.debug("Screen went ON");
                TelephonyManager telephony = (TelephonyManager)
                        getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // The previous listener is unregistered first, so only one listener reacts to each
                // call. Without this step, each screen-on would add another listener, and a single
                // ring would enqueue several workers.
                if (callStateListener != null) {
                    telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                }
                callStateListener = new PhoneStateListener() {
                    public void onCallStateChanged(int state, final String
                            incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);
                        if (state == TelephonyManager.CALL_STATE_RINGING) {

                            // While an overlay is already shown, a further ringing report enqueues
                            // no second lookup.
                            if(CarposApplcation.getInstance().getFloatyView() != null) return;
                            Logger.debug(String.format("CALL_STATE_RINGING - incomingNumber : %s", incomingNumber));
                            Intent intent = new Intent();
                            Bundle extras = new Bundle();
                            extras.putString(TelephonyManager.EXTRA_STATE,"RINGING");
                            extras.putString(TelephonyManager.EXTRA_INCOMING_NUMBER,incomingNumber);
                            intent.putExtras(extras);
                            Logger.debug("request Worker : " + incomingNumber);
                            // The worker gets the number as input data under the CUST_TEL key and
                            // runs the lookup through WorkManager.
                            WorkRequest rssWorkRequest = new OneTimeWorkRequest.Builder(CallWorker.class)
                                    .setInputData(new Data.Builder().putString(Keys.IntentKeys.CUST_TEL.getCode(), incomingNumber).build())
                                    .build();
                            WorkManager.getInstance(context).enqueue(rssWorkRequest);



                        }
                        // 전화가 끊어지거나 , 전화를 받거나 , 걸지못했을때 호출
                        else if (state == TelephonyManager.CALL_STATE_IDLE) {
                            Logger.debug(String.format("CALL_STATE_IDLE - incomingNumber : %s", incomingNumber));
                            CarposApplcation.getInstance().hideCustInfo();
                        }
                    }
                };
                telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug("Service is destroyed....");
        // Both the receiver and the call-state listener are released, so neither keeps calling
        // into a destroyed service.
        unregisterReceiver(broadcastReceiver);
        if (callStateListener != null) {
            ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set there;
     * older versions pass 0. Notification channels exist from API 26, and creating one again with
     * the same id does not add a second channel.
     */
    void startForegroundService() {
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, flag);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "carpos call service";
            String channelDescription = "Carpos call service";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // The notification id passed to startForeground must not be 0.
        startForeground(1, notification);


    }

    /**
     * Returns early if this app has any pending job, whatever its id, so a later ring does not
     * replace a job that is still waiting. Otherwise it clears all jobs and enqueues one that
     * needs any network and has a zero deadline, so it runs as soon as a connection exists. The
     * extras copied here are what CallJobService.onStartJob reads back.
     */
    void startJobService(Context context, Intent intent) {
        Logger.debug("");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler.getAllPendingJobs().size() > 0) {
            return;
        }
        ComponentName componentName = new ComponentName(context, CallJobService.class);
        JobInfo jobInfo =new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setOverrideDeadline(0).setExtras(BundleUtil.toPersistableBundle(intent.getExtras())).build();

        jobScheduler.cancelAll();
        jobScheduler.enqueue(jobInfo,new JobWorkItem(intent));
    }

    /**
     * Cancels every job of this app. The system then stops any running CallJobService through
     * onStopJob, which hides its overlay.
     */
    void stopJobService(Context context) {
        Logger.debug("");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancelAll();
    }
}
