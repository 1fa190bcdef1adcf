/*
 * Fetches one splash ad from the server, turns the reply into a Bean and shows it with a skippable
 * countdown. The HTTP callback only parses, then posts message 100 (ad ready) or 101 (error) to a
 * main-looper handler, so show() and the listener calls made from the handler run on the UI
 * thread. show() builds the view and calls onLoad. The caller must then call attachTo(), which
 * does nothing while splashView is still null. Once the attached view is visible, the impression
 * is reported and countdownTask ticks once a second until onClose. bean, listener, context and
 * countdown are fields shared by all these steps, so one loader serves one ad at a time.
 */
package cj.mobile.splash;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import cj.ad.R;
import cj.mobile.ad.supply.Bean;
import cj.mobile.core.AdParser;
import cj.mobile.core.ClickTracker;
import cj.mobile.common.AdLogger;
import cj.mobile.common.AdReporter;
import cj.mobile.common.AdType;
import cj.mobile.common.HttpCallback;
import cj.mobile.common.PrivacyConfig;

import com.hina.analytics.autotrack.aop.ViewClickHookAop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdLoader {
    public String adKey;
    public String requestId;
    public Context context;
    public String errorCode;
    public String errorMessage;
    public View splashView;
    public SplashListener listener;
    public TextView countdownView;
    public Bean bean;
    /**
     * Seconds left before the ad closes by itself; reset to 5 in loadSplash and shown in
     * countdownView.
     */
    public int countdown = 5;
    /**
     * First posted one second after the ad becomes visible, then reposts itself every second:
     * starting at 5 it shows 4, 3, 2 and 1, and on the fifth run it reaches 0, calls onClose and
     * stops, so the ad closes about five seconds after it is first seen.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown <= 0) {
                listener.onClose();
                handler.removeCallbacks(this);
            } else {
                countdownView.setText("" + countdown);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void loadSplash(Context context, final String adKey, final String requestId, SplashListener listener) {
        this.requestId = requestId;
        this.listener = listener;
        this.context = context;
        this.adKey = adKey;
        // Reset so a reused loader counts down from 5 again rather than from where the last ad
        // stopped.
        this.countdown = 5;
        String url = "";
        Map<String, Object> params = new HashMap<>();
        params.put("", requestId);
        params.put("adType", AdType.SPLASH);
        params.put("appKey", PrivacyConfig.APP_KEY);
        params.put("adKey", adKey);
        params.put("timestamp", System.currentTimeMillis() / 1000);
        AdReporter.post(context, url, params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                AdLogger.log("supply-splash-http", response);
                try {
                    parseResponse(context, response, listener);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Both error fields are written before the message is sent, because case 101
                    // reads them from the fields when it runs.
                    errorCode = "";
                    errorMessage = "";
                    handler.sendEmptyMessage(101);
                }
            }

            @Override
            public void onFailure(IOException exception) {
                errorCode = "";
                errorMessage = "";
                handler.sendEmptyMessage(101);
            }
        });
    }

    public final void parseResponse(Context context, String response, SplashListener listener) throws JSONException {
        JSONObject json = new JSONObject(response);
        // optInt gives 0 when code is missing, so only an explicit 1 counts as success; e.g. a
        // reply with code 0 and message "none" sets errorCode to "0" and ends in onError.
        int code = json.optInt("code");
        if (code == 1) {
            // bean must be set before message 100 is sent, since show() and every click and report
            // read it.
            bean = AdParser.parse(json.optJSONObject("data"));
            handler.sendEmptyMessage(100);
        } else {
            errorCode = "" + json.optInt("code");
            errorMessage = json.optString("message");
            handler.sendEmptyMessage(101);
        }
    }

    /**
     * Bound to the main looper so inflation and listener calls happen on the UI thread, whichever
     * thread the HTTP callback used; message codes other than 100 and 101 are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    //开屏加载完毕
                    show(context);
                    break;
                case 101:
                    listener.onError(errorCode, errorMessage);
                    break;
            }
        }
    };

    public void show(Context context) {
        //开屏加载完毕
        splashView = LayoutInflater.from(context).inflate(R.layout.ly_sup_splash, null);
        ImageView contentView = splashView.findViewById(R.id.iv_one);
        TextView clickView = splashView.findViewById(R.id.tv_click);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clicks that ClickTracker allows for this ad type are forwarded, reported
                // and tracked; the autotrack hook below runs for every click.
                if (ClickTracker.canClick(bean.getTp())) {
                    listener.onClick(bean.getTp(), bean.getT_url());
                    sendReport("https://api.adhost.example/api/report/click");
                    ClickTracker.track(context, bean);
                }
                ViewClickHookAop.trackViewOnClick(v);
            }
        });
        // Ad type 3 gets its own call-to-action label; other types keep the layout's text.
        if (bean.getTp() == 3) {
            clickView.setText("点击了解更多内容");
        }
        // The whole splash repeats the button's handling, so a tap anywhere on the ad counts as a
        // click; the button and the countdown keep their own listeners.
        splashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickTracker.canClick(bean.getTp())) {
                    listener.onClick(bean.getTp(), bean.getT_url());
                    sendReport("https://api.adhost.example/api/report/click");
                    ClickTracker.track(context, bean);
                }
                ViewClickHookAop.trackViewOnClick(v);
            }
        });
        countdownView = splashView.findViewById(R.id.tv_time);
        // Makes the countdown background about half transparent: 125 on the 0 to 255 alpha scale.
        countdownView.getBackground().setAlpha(125);
        if (context != null && context.getApplicationContext() != null) {
            ClickTracker.loadImage(context.getApplicationContext(), contentView, bean.getUrl());
        }
        // Shows the starting value at once, since the first tick comes only after attachTo sees
        // the view.
        countdownView.setText("" + countdown);
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the countdown skips the ad: onClose fires at once and the pending tick
                // is removed, so it does not fire a second time at zero.
                listener.onClose();
                handler.removeCallbacks(countdownTask);
                ViewClickHookAop.trackViewOnClick(v);
            }
        });
        // The view is built here, so the caller can now pass a container to attachTo.
        listener.onLoad();
    }

    public void attachTo(ViewGroup container) {
        if (splashView != null) {
            // Reports the impression and starts the countdown once the view is actually visible
            splashView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    // getLocalVisibleRect returns true once any part of the view is on screen, so
                    // the impression waits for real visibility rather than inflation.
                    if (splashView.getLocalVisibleRect(rect)) {
                        listener.onShow(bean.getTp(), bean.getT_url());
                        sendReport("https://api.adhost.example/api/report/show");
                        handler.postDelayed(countdownTask, 1000);
                        // Removing the listener limits the impression report and the countdown
                        // start to one time, even though layout passes repeat.
                        splashView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            container.removeAllViews();
            container.addView(splashView);
        }
    }

    public final void sendReport(String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("requestId", requestId);
        params.put("", adKey);
        params.put("userID", "");
        // Reads bean, so a report can only be sent after a successful parse has filled it.
        params.put("uid", bean.getUid());
        params.put("extend", "");
        AdReporter.post(context, url, params);
    }
}
