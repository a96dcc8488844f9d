/*
 * A JobScheduler job that looks up an incoming caller on the server and shows a customer overlay.
 * onStartJob takes the phone state and number from the job extras. When there are no extras, it
 * registers a call-state listener that waits for a ringing number and then stops listening. Either
 * way the number reaches getUserInfo, whose asynchronous reply decides when the job ends: the job
 * keeps running while an overlay is shown, and jobFinished is called when nothing was shown or the
 * request failed.
 */
package com.zalvorio.carposmobile.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.net.RestfulAdapter;
import com.zalvorio.carposmobile.utils.BundleUtil;
import com.zalvorio.carposmobile.utils.Logger;
import com.zalvorio.carposmobile.utils.PreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallJobService extends JobService {

    private WindowManager windowManager;
    private View floatyView;
    /**
     * The parameters are kept so that the asynchronous callback can finish the job it belongs to.
     * Each onStartJob overwrites them.
     */
    private JobParameters jobParameters;

    @Override
    public void onCreate() {
        super.onCreate();
        // hideCustInfo removes the overlay through this system window manager.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Logger.debug("Service is created.....");
    }

    @Override
    public void onDestroy() {
        Logger.debug("Service is destroyed.....");
        // Any overlay is removed before the service goes away.
        hideCustInfo();
        super.onDestroy();

    }

    /**
     * Returning true tells the system that work goes on after this method returns, so the job
     * lasts until jobFinished is called. The method returns false only when the extras cannot be
     * turned back into a Bundle, which ends the job at once.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug("Service is started.....");
        jobParameters = params;
        // Without extras, the listener starts the lookup on the first ringing report and then
        // unregisters itself with LISTEN_NONE, so each job does at most one lookup this way.
        if (params.getExtras() == null) {
            TelephonyManager telephony = (TelephonyManager)
                    getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            PhoneStateListener callStateListener = new PhoneStateListener() {
                public void onCallStateChanged(int state, final String
                        incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    Logger.debug("incomingNumber : " + incomingNumber);
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        getUserInfo(incomingNumber);
                        telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                    }
                }
            };
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            // Job extras are a PersistableBundle, so they are converted back to a Bundle.
            // CallService.startJobService builds them from an intent's extras with
            // toPersistableBundle.
            Bundle bundle = BundleUtil.toBundle(params.getExtras());
            if (bundle != null) {
                String phone_state = bundle.getString(TelephonyManager.EXTRA_STATE);
                String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);


                // callState feeds only the log. The lookup below runs for whatever state the
                // extras carry. For example, extras with state "IDLE" and a number still start a
                // lookup for that number.
                int callState = TelephonyManager.CALL_STATE_IDLE;
                if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    callState = TelephonyManager.CALL_STATE_RINGING;
                } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callState = TelephonyManager.CALL_STATE_IDLE;
                }

                Logger.debug("State : " + callState + ", Number : " + incomingNumber);
                onIncomingCallStarted(incomingNumber);
            } else {
                Logger.debug("params is null.....");
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug("Service is stopped.....");
        // When the system stops the job, the overlay comes down as well.
        hideCustInfo();
        // A stopped lookup belongs to a call that is over, so it is not run again.
        return false;
    }

    /**
     * An empty or null number falls back to a listener that reads the number at the next ringing
     * report, then stops listening after that single lookup.
     */
    protected void onIncomingCallStarted(String number) {
        Logger.debug("number : " + number);

        if (number == null || number.isEmpty()) {
            TelephonyManager telephony = (TelephonyManager)
                    getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            PhoneStateListener callStateListener = new PhoneStateListener() {
                public void onCallStateChanged(int state, final String
                        incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    Logger.debug("incomingNumber : " + incomingNumber);
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        getUserInfo(incomingNumber);
                        telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                    }
                }
            };
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            getUserInfo(number);
        }
    }


    /**
     * Clearing floatyView matters beyond this method: getUserInfo's finally block reads it to
     * decide whether the job is finished.
     */
    void hideCustInfo() {
        Logger.debug("");
        if (floatyView != null) {
            if (windowManager != null) {
                windowManager.removeView(floatyView);
                floatyView = null;
            }
        }
    }

    /**
     * After this method runs, floatyView is non-null, so the finally block in getUserInfo leaves
     * the job running. The overlay's close button routes back to hideCustInfo.
     */
    void showCustInfo(final Cust cust, final String number) {
        Logger.debug(String.format("Number : %s,Cust : %s", number, cust.toString()));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        floatyView = inflater.inflate(R.layout.layout_call, null);

        ImageButton btn_close = floatyView.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCustInfo();
            }
        });

        TextView tv_number = floatyView.findViewById(R.id.tv_number);
        // From API 21 the number is formatted by the rules for country code "kr". Older versions
        // follow the device locale.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            tv_number.setText(PhoneNumberUtils.formatNumber(number,"kr"));
        }else{
            tv_number.setText(PhoneNumberUtils.formatNumber(number));
        }
        TextView tv_vehicle_number = floatyView.findViewById(R.id.tv_vehicle_number);
        // Each field is URL-decoded before display; for example, "a+b%2Fc" shows as "a b/c".
        tv_vehicle_number.setText(getURLDecode(cust.getCAR_NUM()));
        TextView tv_vehicle_type = floatyView.findViewById(R.id.tv_vehicle_type);
        tv_vehicle_type.setText(getURLDecode(cust.getMDL_NM()));
        TextView tv_vehicle_owner = floatyView.findViewById(R.id.tv_vehicle_owner);
        tv_vehicle_owner.setText(getURLDecode(cust.getCUST_NM()));
        TextView tv_vehicle_miles = floatyView.findViewById(R.id.tv_vehicle_miles);
        tv_vehicle_miles.setText(getURLDecode(cust.getCUR_MILEG()));
        TextView tv_vehicle_check = floatyView.findViewById(R.id.tv_vehicle_check);
        tv_vehicle_check.setText(getURLDecode(cust.getTITLE()));

        CarposApplcation.getInstance().showCustInfo(floatyView);

        Logger.debug("Create Overlay for call.......");
    }

    /**
     * Builds parameters for a full-width, content-height overlay pinned to the top center. The
     * application-overlay type is used from API 26, where apps may no longer use the system-alert
     * type. The flags pass focus and outside touches to the app underneath, and they show the
     * overlay over the lock screen.
     */
    WindowManager.LayoutParams getLayoutParams() {
        Logger.debug("");
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 0;

        return params;
    }

    /**
     * Posts a CALL_SVC request with the stored member and center values, which default to an empty
     * string, and the caller's number. The result arrives later on the main thread through the
     * callback below.
     */
    void getUserInfo(final String cust_phone_number) {
        Logger.debug(cust_phone_number);
        String MBER_SEQ = PreferenceUtil.getInstance(getApplicationContext()).getString("MBER_SEQ", "");
        String CENTER_SEQ = PreferenceUtil.getInstance(getApplicationContext()).getString("CENTER_SEQ", "");
        PacketDto packetDto = new PacketDto();
        HashMap header = new HashMap();
        header.put("VER", "1.0");
        header.put("CMD", "CALL_SVC");
        header.put("MBER_SEQ", MBER_SEQ);
        header.put("CENTER_SEQ", CENTER_SEQ);

        HashMap body = new HashMap();
        body.put("CUST_TEL", cust_phone_number);

        packetDto.setHeader(header);
        packetDto.setBody(body);

        Logger.debug("json => " + new Gson().toJson(packetDto));

        Call<JsonObject> call = RestfulAdapter.getInstance(getApplicationContext(),
                CarposApplcation.getInstance().getHttpApiDomain()).doPost(packetDto);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug("response => " + response.body());

                try {
                    Gson gson = new Gson();
                    // A reply with no body or no header raises a RuntimeException, which the catch
                    // logs. The finally block then ends the job.
                    PacketDto<HeaderDto, Cust> responsePacket = gson.fromJson(response.body(), new TypeToken<PacketDto<HeaderDto, Cust>>() {
                    }.getType());

                    // The return inside try still passes through finally. A rejected lookup
                    // therefore finishes the job, because no overlay was shown.
                    if (!responsePacket.getHeader().getRET().equalsIgnoreCase
                            ("OK")) {
                        Logger.error(responsePacket.getHeader().getMSG());
                        return;
                    }

                    // Only a non-null body shows an overlay and keeps the job running.
                    if (responsePacket.getBody() != null) {
                        showCustInfo(responsePacket.getBody(), cust_phone_number);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Logger.error(e.getLocalizedMessage());
                } finally {
                    // The job stays on while its overlay is shown; with nothing shown it is done.
                    if (floatyView == null) jobFinished(jobParameters, false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Logger.error(t.getLocalizedMessage());
                jobFinished(jobParameters, false);
            }
        });
    }

    /**
     * Decodes as UTF-8, where '+' becomes a space and %XX sequences become bytes. It returns null
     * only if the charset is rejected, which cannot happen for UTF-8.
     */
    public static String getURLDecode(String contet) {
        try {
            contet = URLDecoder.decode(contet, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return contet;
    }


}
