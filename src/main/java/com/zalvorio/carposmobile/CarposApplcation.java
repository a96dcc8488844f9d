/*
 * A process-wide holder for the overlay window and crash handling. onCreate stores the instance in
 * a static field, fetches the WindowManager, installs Conscrypt as the first security provider and
 * replaces the default uncaught-exception handler. The class keeps at most one floating view:
 * showCustInfo removes any current one before adding the new view with overlay layout parameters,
 * and hideCustInfo removes the view and clears the field. getInstance returns null and the overlay
 * methods cannot work until onCreate has run. The web and API domains come straight from
 * BuildConfig constants.
 */
package com.zalvorio.carposmobile;

import android.app.Application;
import android.app.Service;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zalvorio.carposmobile.utils.Logger;

import java.security.Security;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.conscrypt.Conscrypt;

public class CarposApplcation extends Application {

    ConcurrentLinkedQueue<Service> servicesQueue = new ConcurrentLinkedQueue();
    private View floatyView;
    private WindowManager windowManager;
    private static CarposApplcation application;
    private Thread.UncaughtExceptionHandler unCatchExceptionHandler;
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    public ConcurrentLinkedQueue<Service> getServicesQueue() {
        return servicesQueue;
    }

    public View getFloatyView() {
        return floatyView;
    }

    public void setFloatyView(View floatyView) {
        this.floatyView = floatyView;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return unCatchExceptionHandler;
    }

    public static CarposApplcation getInstance(){
        return application;
    }

    public void hideCustInfo() {
        try {
            // The null check makes repeated hide calls harmless, and the finally block clears the
            // field even if removal throws.
            if (floatyView != null) {
                Logger.debug("");
                windowManager.removeViewImmediate(floatyView);
            }
        } catch (RuntimeException e) {
            Logger.error(e.getLocalizedMessage());
        } finally {
            floatyView = null;
        }
    }

    public void showCustInfo(View floatyView) {
        Logger.debug("");
        try {
            // Removing the previous view first keeps only one overlay attached; if that removal
            // throws, the catch block is reached before the new view is added.
            if (this.floatyView != null) {
                windowManager.removeViewImmediate(this.floatyView);
            }
            // The field is set before addView, so hideCustInfo will later try to remove this view
            // even if adding it threw.
            setFloatyView(floatyView);
            windowManager.addView(floatyView,getLayoutParams());
        } catch (RuntimeException e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    WindowManager.LayoutParams getLayoutParams() {
        Logger.debug("");
        int LAYOUT_FLAG;
        // From API 26, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            //noinspection deprecation
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The overlay spans the full width and wraps its height. Not focusable leaves key input
        // with the app underneath, and not touch-modal lets touches outside pass through. The
        // remaining flags keep the screen on, wake it, and show the overlay over the lock screen.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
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
                PixelFormat.TRANSLUCENT);
        // Pins the overlay to the top center; an x and y of 0 mean no offset from that gravity.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 0;
        return params;
    }

    @Override
    public void onCreate() {
        Logger.debug("");
        Logger.debug("");
        Logger.debug("Application instance is created.....");
        Logger.debug("");
        Logger.debug("");
        super.onCreate();

        // Position 1 makes Conscrypt the most preferred provider for every later security lookup.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);

        // Assigned here, so any getInstance call made before onCreate returns null.
        application = this;
        windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Prints the trace and kills the process at once instead of showing the system crash
        // dialog.
        this.unCatchExceptionHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        };

        // Applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(unCatchExceptionHandler);
    }

    public String getDomain() {
        return BuildConfig.WEB_DOMAIN;
    }

    public String getHttpApiDomain() {
        return BuildConfig.HTTP_API_DOMAIN;
    }
}
