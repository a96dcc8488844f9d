/*
 * A background job that looks up a caller's customer record and shows it. It reads a customer
 * phone number from its input data, posts a CALL_SVC packet that also carries the stored member
 * and center sequence values, and on an OK reply builds a CallView from the returned Cust body and
 * shows it. doWork starts the asynchronous Retrofit call through showUserInfo, then polls the
 * volatile isFinished flag every 100 ms. Both callbacks set that flag, so the worker returns once
 * the request ends or the work is stopped. A missing phone number gives failure; every other path
 * returns success.
 */
package com.zalvorio.carposmobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvorio.carposmobile.net.RestfulAdapter;
import com.zalvorio.carposmobile.service.Cust;
import com.zalvorio.carposmobile.service.HeaderDto;
import com.zalvorio.carposmobile.service.PacketDto;
import com.zalvorio.carposmobile.ui.view.CallView;
import com.zalvorio.carposmobile.utils.Logger;
import com.zalvorio.carposmobile.utils.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallWorker extends Worker {

    Context context;
    /**
     * Written on the Retrofit callback thread and read by the worker thread's polling loop;
     * volatile makes that write visible without locking.
     */
    volatile boolean isFinished = false;

    public CallWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Logger.debug("CUST_TEL -> " + workerParams.getInputData().getString(Keys.IntentKeys.CUST_TEL.getCode()));
    }

    @NonNull
    @Override
    public Result doWork() {

        // A missing input key yields null, which ends the work as failure before any request is
        // sent.
        String cust_phone_number = getInputData().getString(Keys.IntentKeys.CUST_TEL.getCode());
        if (cust_phone_number == null) {
            Logger.debug("CUST_TEL -> null");
            return Result.failure();
        }
        Logger.debug("CUST_TEL -> " + cust_phone_number);

        showUserInfo(cust_phone_number);

        // Block until the request callback signals completion, or the work is stopped
        while (!isFinished && !isStopped()) {
            try {
                // With a 100 ms step, a reply that arrives after 250 ms is noticed on the third
                // wake-up, at most about 100 ms late.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt status for WorkManager; the loop then exits and the work
                // still reports success.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Success is returned even when the server answered with something other than OK or the
        // call failed; only the error log records those cases.
        return Result.success();
    }

    public void showUserInfo(String cust_phone_number) {
        Logger.debug("CUST_TEL -> " + cust_phone_number);
        // Both values default to an empty string when absent and are sent unchanged in the header.
        String mber_seq = PreferenceUtil.getInstance(getApplicationContext()).getString(Keys.PreferenceKeys.MBER_SEQ, "");
        String center_seq = PreferenceUtil.getInstance(getApplicationContext()).getString(Keys.PreferenceKeys.CENTER_SEQ, "");

        // The header holds version 1.0, the command and both sequence values; the body holds only
        // the phone number.
        final PacketDto packetDto = new PacketDto();

        Map<String, Object> header = new HashMap<>();
        header.put(Keys.PreferenceKeys.VER, "1.0");
        header.put(Keys.PreferenceKeys.CMD, Keys.CommandKeys.Call);
        header.put(Keys.PreferenceKeys.MBER_SEQ, mber_seq);
        header.put(Keys.PreferenceKeys.CENTER_SEQ, center_seq);
        Map<String, String> body = new HashMap<>();
        body.put(Keys.PreferenceKeys.CUST_TEL, cust_phone_number);

        packetDto.setHeader(header);
        packetDto.setBody(body);

        Logger.debug("json => " + new Gson().toJson(packetDto));
        // enqueue returns at once and the callbacks run later, which is why doWork has to poll for
        // completion.
        RestfulAdapter.getInstance(getApplicationContext(), CarposApplcation.getInstance().getHttpApiDomain()).doPost(packetDto).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug("response => " + response.body());
                try {
                    // Parses into a typed header and a Cust body; a missing header or body shape
                    // that cannot be read ends in a RuntimeException, which is caught below.
                    PacketDto<HeaderDto, Cust> packetDto = new Gson().fromJson(response.body(), new TypeToken<PacketDto<HeaderDto, Cust>>() {
                    }.getType());
                    // RET is compared ignoring case, so "ok" also counts as success; a null RET
                    // throws and is caught.
                    if (packetDto.getHeader().getRET().equalsIgnoreCase("OK")) {
                        if (packetDto.getBody() != null) {
                            new CallView(getApplicationContext(), packetDto.getBody(), cust_phone_number).show();
                        }
                    } else {
                        Logger.error(packetDto.getHeader().getMSG());
                    }
                } catch (RuntimeException e) {
                    Logger.error(e.getLocalizedMessage());
                } finally {
                    // Setting the flag in finally releases doWork even when parsing or showing the
                    // view throws; otherwise it would poll until stopped.
                    isFinished = true;
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures also end the wait, so doWork returns.
                Logger.error(t.getLocalizedMessage());
                isFinished = true;
            }
        });
    }
}
