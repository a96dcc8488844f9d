/*
 * Hosts a WebView that loads the app's configured domain, or restores its saved state, and exposes
 * a Bridge to the page's script under BRIDGE_NAME. Calls from the page go through Bridge to
 * MainActivity. Results come back to the page through setRecognizeCarNumber, which evaluates a
 * script call. The fragment also registers itself with MainActivity for the back key: back steps
 * through the page history before it finishes the activity.
 */
package com.zalvorio.carposmobile.web;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.ui.MainActivity;
import com.zalvorio.carposmobile.utils.Logger;

import org.json.JSONObject;

/**
 * Shows the shop's web system and hands the page's calls (the "Android" script object) to
 * MainActivity.
 */
public class WebFragment extends Fragment implements MainActivity.OnKeyBackPressedListener {

    /**
     * The page's script reaches the bridge under this name, and the tests look the interface up by
     * it.
     */
    public static final String BRIDGE_NAME = "Android";

    private WebView webView;

    /**
     * Only a MainActivity can host this fragment; any other activity fails the cast in onAttach,
     * and the cast in onCreateView as well.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ((MainActivity) context).setOnKeyBackPressedListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links open inside the WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The bridge is added before the first loadUrl, so the first page already sees it; an
        // interface added after a load only appears on the next load.
        webView.addJavascriptInterface(new Bridge((MainActivity) requireActivity()), BRIDGE_NAME);

        // On re-creation the saved history and page are restored instead of reloading the domain,
        // so the user keeps their place.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(CarposApplcation.getInstance().getDomain());
        }
        return webView;
    }

    public void goUri(Uri uri) {
        Logger.debug("uri=>" + uri);
        // This uses webView, so it works only after onCreateView has run.
        webView.loadUrl(uri.toString());
    }

    /**
     * Gives the uploaded car-number photo's addresses to the page's script.
     */
    public void setRecognizeCarNumber(String sImgUrl, String imgUrl) {
        webView.evaluateJavascript("setRecognizeCarNumber(" + JSONObject.quote(sImgUrl) + ","
                + JSONObject.quote(imgUrl) + ")", null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Does nothing before the view exists or when there is no saved state.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (webView != null && savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onBack() {
        // Back goes back one page while the page history allows it; only when no history is left
        // does it finish the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            requireActivity().finish();
        }
    }

    /**
     * The page calls these from its script thread; what touches views runs on the UI thread.
     */
    public static class Bridge {
        private final MainActivity activity;

        Bridge(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * This and getVersionCode call the activity directly on the script thread, unlike the
         * methods below, which post to the UI thread.
         */
        @JavascriptInterface
        public void setCenterInfo(String center, String member) {
            activity.setCenterInfo(center, member);
        }

        @JavascriptInterface
        public long getVersionCode() {
            return activity.getVersionCode();
        }

        @JavascriptInterface
        public void uploadPhotos(final String carNumber) {
            // The call is posted and the method returns at once, so the page's script neither
            // waits for the activity's work nor gets a result from it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.uploadPhotos(carNumber);
                }
            });
        }

        @JavascriptInterface
        public void recognizeCarNumber(final String info) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.recognizeCarNumber(info);
                }
            });
        }

        @JavascriptInterface
        public void sendMessages(final String json, final String center, final String member) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.sendMessages(json, center, member);
                }
            });
        }

        @JavascriptInterface
        public void sendMultipleMessages(final String json, final String center, final String member) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.sendMultipleMessages(json, center, member);
                }
            });
        }
    }
}
