/*
 * Handles phone-state broadcasts that carry a caller number. On ringing, it queues a one-time
 * WorkManager request for CallWorker with the number, unless the application's floaty view already
 * exists. On idle, it asks the application to hide customer info. Broadcasts without a number are
 * ignored. Two package-private helpers schedule a CallJobService job through JobScheduler, or
 * cancel it.
 */
package com.zalvorio.carposmobile.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalvorio.carposmobile.CallWorker;
import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.Keys;
import com.zalvorio.carposmobile.utils.BundleUtil;
import com.zalvorio.carposmobile.utils.Logger;

import java.util.List;

public class CallStateReceiver extends BroadcastReceiver {

    private static final int JOB_ID = 10101;

    @Override
    public void onReceive(Context context, Intent intent) {

        String parsingNumber = intent.getStringExtra("incoming_number");

        // Returning here before logging or branching means everything below can rely on a
        // non-empty number.
        if(parsingNumber == null || parsingNumber.isEmpty()) return;

        Logger.debug(intent.toString());

        Logger.debug("Broadcastreceiver : "+intent.getAction()+",number : "+intent.getStringExtra("incoming_number")+",state : "+intent.getExtras().getString("state"));

        try{

            String state = intent.getStringExtra("state");
            String number = intent.getStringExtra("incoming_number");

            // If the state extra is missing, equals throws here and the catch below absorbs it, so
            // nothing is queued or hidden.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // Skip if the caller info overlay is already shown
                    if(CarposApplcation.getInstance().getFloatyView() != null) return;

                    Logger.debug("request Worker : "+number);

                    // The number goes in under the CUST_TEL key, which the worker must use to read
                    // it back.
                    final OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(CallWorker.class)
                            .setInputData(new Data.Builder().putString(Keys.IntentKeys.CUST_TEL.getCode(), number).build())
                            .build();

                    WorkManager.getInstance(context).enqueue(myWorkRequest);

            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // Idle means the call has ended, so the customer info shown during ringing is
                // taken down.
                CarposApplcation.getInstance().hideCustInfo();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startJobService(Context ctx, Intent intent) {

        JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        // getAllPendingJobs lists every job this app has scheduled, not only JOB_ID, so any
        // pending job blocks a new one.
        if(jobs.size() > 0) return;

        ComponentName componentName = new ComponentName(ctx, CallJobService.class);

        JobInfo myJobInfo =
                new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(0)
                .setExtras(BundleUtil.toPersistableBundle(intent.getExtras()))
                .build();

        jobScheduler.cancelAll();
        // The intent travels twice: as a work item, and with its extras copied into the job's
        // persistable bundle.
        jobScheduler.enqueue(myJobInfo, new JobWorkItem(intent));
    }

    void stopJobService(Context ctx) {
        JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

         // This cancels every job the app has scheduled, not just JOB_ID.
         jobScheduler.cancelAll();
    }
}
