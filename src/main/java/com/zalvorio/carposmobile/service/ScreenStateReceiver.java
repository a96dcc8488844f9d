/*
 * Reacts to screen on and off broadcasts, and on screen-on registers a call-state listener with
 * the TelephonyManager, replacing any listener from an earlier screen-on. A ringing call queues
 * work on CallJobIntentService with the state and incoming number as extras, unless a floaty view
 * already exists. A return to idle cancels every job of this app in the JobScheduler and asks the
 * application to hide its customer info. The listener is held in a static field so that the next
 * screen-on can unregister it.
 */
package com.zalvorio.carposmobile.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.utils.BundleUtil;
import com.zalvorio.carposmobile.utils.Logger;

import java.util.List;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final int JOB_ID = 10101;
    // The listener from the last screen-on; the next one replaces it.
    private static PhoneStateListener callStateListener;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Screen-off only logs; the listener registered at screen-on stays active after the screen
        // turns off.
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            Logger.debug("Screen went OFF");

        } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

            Logger.debug("Screen went ON");

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Each screen-on broadcast replaces the listener that the last one registered.
            if (callStateListener != null) {
                // LISTEN_NONE unregisters the old listener, so callbacks are not delivered twice
                // for one call.
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            }
            // The anonymous listener captures this broadcast's context, which later ringing and
            // idle callbacks use to queue work and cancel jobs.
            telephonyManager.listen( callStateListener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {

                    super.onCallStateChanged(state, incomingNumber);

                    // While a floaty view exists, another ring is ignored; the return to idle
                    // still removes it.
                    if( state == TelephonyManager.CALL_STATE_RINGING && CarposApplcation.getInstance().getFloatyView() != null ) {
                        return;
                    }

                    if(state == TelephonyManager.CALL_STATE_RINGING) {

                        Logger.debug(String.format("CALL_STATE_RINGING - incomingNumber : %s", incomingNumber) );

                        // The intent has no action or component; it only carries the "state" and
                        // "incoming_number" extras to CallJobIntentService.
                        Intent i = new Intent();

                        Bundle bundle = new Bundle();
                        bundle.putString("state", "RINGING");
                        bundle.putString("incoming_number", incomingNumber);
                        i.putExtras(bundle);

                        CallJobIntentService.enqueueWork(context, i);

                    } else if(state ==TelephonyManager.CALL_STATE_IDLE) {

                        Logger.debug(String.format("CALL_STATE_IDLE - incomingNumber : %s", incomingNumber) );

                        // Cancels every pending job of this app, not only the one with JOB_ID.
                        stopJobService(context);

                        CarposApplcation.getInstance().hideCustInfo();
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);

        }
    }

    /**
     * Schedules CallJobService with the intent's extras and the intent itself as a work item, but
     * does nothing while any job of this app is still pending.
     */
    void startJobService(Context context, Intent intent) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();

        if(allPendingJobs.size() > 0) {
            return ;
        }

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, CallJobService.class));
        // With an override deadline of 0, the scheduler may run the job at once without waiting
        // for the network constraint.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setOverrideDeadline(0);

        //PersistableBundle 를 이용하여 값을 보낸다.
        PersistableBundle persistableBundle = BundleUtil.toPersistableBundle(intent.getExtras());
        builder.setExtras(persistableBundle);

        JobInfo jobInfo = builder.build();
        // Drops any other job of this app before enqueueing, leaving this one as the only queued
        // job.
        jobScheduler.cancelAll();

        jobScheduler.enqueue(jobInfo, new JobWorkItem(intent));
    }


    void stopJobService(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancelAll();
    }

}
