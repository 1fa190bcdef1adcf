/*
 * Tracks whether the app is in the foreground by counting started full-screen activities through
 * lifecycle callbacks registered once on the Application. When the count falls to zero it records
 * the time. When the count climbs back from zero it reports the outcome of a pending ad click,
 * then may request a hot splash ad. After that splash closes or fails, it may request an
 * interstitial. Each ad is requested only if the app stayed in the background longer than its
 * wake-up time, and the interstitial also needs the returning activity to match a configured class
 * name.
 */
package com.fl.saas.config.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.fl.saas.base.inner.YdAdTempHelper;
import com.fl.saas.base.inner.spread.YdSpreadActivity;
import com.fl.saas.base.interfaces.AdViewInterstitialListener;
import com.fl.saas.base.interfaces.AdViewSpreadListener;
import com.fl.saas.base.rest.ReportHelper;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.ydsdk.YdInterstitial;
import com.fl.saas.ydsdk.YdSpread;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class YdAppBackgroundUtil {

    /**
     * Number of started activities that are not dialogs or translucent; 0 means none of them is
     * visible.
     */
    private final AtomicInteger mActivityCounter = new AtomicInteger(0);
    /**
     * Starts false so the first launch, which also takes the count from 0 to 1, is not treated as
     * a return from background.
     */
    private boolean mIsAppInBackground = false;

    /**
     * Keeps the lifecycle callbacks from being registered more than once.
     */
    private boolean hasInit = false;

    /**
     * Wall-clock milliseconds when the count last dropped to zero; every wake-up comparison and
     * the click report duration are measured from it.
     */
    private long backgroundTime = 0;

    //可展示唤醒插屏的页面，为空则不展示插屏
    private String showActivityName = "";

    /**
     * Class name of the activity that brought the app back, refreshed from the top activity when
     * an interstitial is ready.
     */
    private String foregroundName = "";

    /**
     * True while a click is waiting for either the app to leave or the 5-second timeout.
     */
    private boolean reportBackground = false;

    /**
     * The clicked ad whose deep-link outcome is not yet reported; cleared once a report is sent.
     */
    private AdSource clickAdSource;

    /**
     * Held weakly so this singleton does not keep the returning activity alive after it is
     * destroyed.
     */
    private WeakReference<Activity> activityRef;


    private WakeParams wakeParamsSpread;
    private WakeParams wakeParamsInterstitial;

    /**
     * Kept in a field so its callbacks can read its request id and destroy it; null when no splash
     * is in flight.
     */
    private YdSpread ydSpread;


    /**
     * Null when no wake-up interstitial is in flight.
     */
    private YdInterstitial ydInterstitial;

    private YdAppBackgroundUtil() {
    }

    private static final class Holder {
        /**
         * Built once, when getInstance first touches Holder.
         */
        private static final YdAppBackgroundUtil INSTANCE = new YdAppBackgroundUtil();
    }

    public static YdAppBackgroundUtil getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Example: a click at t=0 that never sends the app to the background reports "0" with duration
     * 0 at t=5000; if the app leaves at t=1000 and returns at t=9000, the timeout finds the flag
     * cleared and the return path reports "1" with 8000.
     */
    public void setClickAdSource(AdSource clickAdSource) {
        this.clickAdSource = clickAdSource;
        if (clickAdSource != null) {
            reportBackground = true;
            DeviceUtil.postUIDelayed(5000, new Runnable() {
                @Override
                public void run() {
                    //5s都没有返回的话，按不可见处理
                    if (reportBackground && YdAppBackgroundUtil.this.clickAdSource == clickAdSource) {
                        // Reads the field and compares it with this click's source, so a source
                        // already reported on return, or a later click, is not reported here.
                        ReportHelper.getInstance().reportDpEffect(YdAppBackgroundUtil.this.clickAdSource, "0", 0);
                        YdAppBackgroundUtil.this.clickAdSource = null;
                    }
                }
            });
        }
    }

    /**
     * Only start and stop events drive the state; the other callbacks are left empty.
     */
    private class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                // Dialog and translucent activities are skipped on both start and stop so the
                // counter stays balanced and such windows never change the foreground state.
                if (isDialogOrTranslucentTheme(activity)) {
                    return;
                }
                int currentCount = mActivityCounter.incrementAndGet();
                // Only the 0 to 1 transition can mean a return; starting further activities just
                // raises the count.
                if (currentCount == 1) {
                    // 从后台切换到前台
                    if (mIsAppInBackground) {
                        mIsAppInBackground = false;
                        onAppForeground(activity);
                    }
                }
            } catch (Exception e) {
                // Exceptions are swallowed so a failure here never breaks the host app's lifecycle
                // dispatch.
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                if (isDialogOrTranslucentTheme(activity)) {
                    return;
                }
                int currentCount = mActivityCounter.decrementAndGet();
                // 0 means the last counted activity stopped, so nothing full-screen is visible.
                if (currentCount == 0) {
                    // 应用进入后台
                    mIsAppInBackground = true;
                    onAppBackground();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    public void registerActivityLifecycleCallbacks(Context context) {
        try {
            // A null context or an earlier successful registration makes this a no-op.
            if (context != null && !hasInit) {
                // The cast assumes the application context is an Application; a failure is caught
                // below and leaves hasInit false, so a later call can try again.
                Application application = (Application) context.getApplicationContext();
                application.registerActivityLifecycleCallbacks(new AppLifecycleTracker());
                hasInit = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect on the next return from background; null disables the wake-up splash.
     */
    public void setWakeUpParamsSpread(WakeParams params) {
        wakeParamsSpread = params;
    }

    public void setWakeUpParamsInterstitial(WakeParams params) {
        wakeParamsInterstitial = params;
    }

    /**
     * An empty or null name disables the wake-up interstitial.
     */
    public void setShowActivityName(String showActivityName) {
        this.showActivityName = showActivityName;
    }

    //默认Activity属性中包含宽度为wrap_content的
    public boolean isDialogOrTranslucentTheme(Activity activity) {
        // Any one of these window or theme signals keeps the activity out of the count; if
        // inspecting it throws, it is also left out.
        try {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            boolean hasWrapWidth = layoutParams.width == WindowManager.LayoutParams.WRAP_CONTENT;
            boolean hasWrapHeight = layoutParams.height == WindowManager.LayoutParams.WRAP_CONTENT;
            boolean dimBehind = (layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
            boolean isTranslucent = checkTranslucentTheme(activity);
            boolean isFloating = checkDialogTheme(activity);

            return hasWrapWidth || hasWrapHeight || dimBehind || isTranslucent || isFloating;
        } catch (Exception e) {
            return true;
        }
    }

    // 检查当前Activity是否使用了半透明主题
    private boolean checkTranslucentTheme(Activity activity) {
        int[] attributes = new int[]{android.R.attr.windowIsTranslucent};
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(attributes);
        boolean isTranslucent = typedArray.getBoolean(0, false);
        // The single value is read before recycle, since the array must not be used after it.
        typedArray.recycle();
        return isTranslucent;
    }

    // 检查当前Activity是否使用了对话框主题
    private boolean checkDialogTheme(Activity activity) {
        int[] attributes = new int[]{android.R.attr.windowIsFloating};
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(attributes);
        boolean isFloating = typedArray.getBoolean(0, false);
        typedArray.recycle();
        return isFloating;
    }

    private void onAppBackground() {
        LogcatUtil.d("YdSDK-API", "onAppBackground");
        // Leaving the app after a click means the deep link opened, so the 5-second timeout must
        // not report failure; the return path reports instead.
        reportBackground = false;
        // 应用进入后台的处理逻辑
        backgroundTime = System.currentTimeMillis();
    }

    private void onAppForeground(Activity activity) {
        // The returning activity is stored before the ad checks because both ad flows read it.
        foregroundName = activity.getComponentName().getClassName();
        LogcatUtil.d("YdSDK-API", "onAppForeground" + foregroundName + showActivityName);
        // 应用从后台切换到前台的处理逻辑
        activityRef = new WeakReference<>(activity);
        // Reports "1" with the time spent in background, e.g. leaving at 10000 and returning at
        // 25000 gives 15000.
        if (clickAdSource != null) {
            reportBackground = false;
            ReportHelper.getInstance().reportDpEffect(clickAdSource, "1", System.currentTimeMillis() - backgroundTime);
            clickAdSource = null;
        }
        // The splash is handled first; the interstitial check runs only after it finishes or is
        // skipped.
        checkSpread(activity);
    }


    /**
     * Example: with a wake-up time of 30000 and background at 100000, a return at 140000 (40000
     * elapsed) qualifies and a return at 120000 does not. A time of 0 or less, an empty place id
     * or an empty activity name disables it.
     */
    private boolean needWakeUpInterstitialAd() {
        return wakeParamsInterstitial != null && wakeParamsInterstitial.getWakeUpTime() > 0 &&
                !TextUtils.isEmpty(wakeParamsInterstitial.getPlaceId()) &&
                !TextUtils.isEmpty(showActivityName) &&
                (System.currentTimeMillis() - backgroundTime) > wakeParamsInterstitial.getWakeUpTime();
    }

    /**
     * Same rule as the interstitial but without the activity-name requirement.
     */
    private boolean needWakeUpSpreadAd() {
        return wakeParamsSpread != null && wakeParamsSpread.getWakeUpTime() > 0 &&
                !TextUtils.isEmpty(wakeParamsSpread.getPlaceId()) &&
                (System.currentTimeMillis() - backgroundTime) > wakeParamsSpread.getWakeUpTime();
    }

    /**
     * True only when key is non-empty and equals the configured interstitial place id.
     */
    public boolean checkInterstitialPlaceId(String key) {
        return wakeParamsInterstitial != null && !TextUtils.isEmpty(key) && key.equals(wakeParamsInterstitial.getPlaceId());
    }

    private void checkSpread(Activity activity) {
        // If the splash is not due, the interstitial is checked at once instead.
        if (needWakeUpSpreadAd()) {
            ydSpread = new YdSpread.Builder(activity)
                    .setIsHot(true)
                    .setKey(wakeParamsSpread.getPlaceId())
                    .setSpreadLoadListener(ad -> {
                        // The load callback may arrive after the returning activity finished or
                        // was collected; then nothing is shown and the splash is destroyed.
                        if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                            if (ydSpread != null) {
                                ydSpread.destroy();
                                ydSpread = null;
                            }
                            return;
                        }
                        // The loaded ad is stored in YdAdTempHelper and the request id goes in the
                        // intent extra "id" before YdSpreadActivity is started from the returning
                        // activity.
                        YdAdTempHelper.getInstance().setSpreadAd(ad);
                        Intent intent = new Intent(activityRef.get(), YdSpreadActivity.class);
                        intent.putExtra("id", ydSpread.getReqId());
                        activityRef.get().startActivity(intent);
                    })
                    .setSpreadListener(new AdViewSpreadListener() {
                        @Override
                        public void onAdDisplay() {
                        }

                        @Override
                        public void onAdClick(String key) {
                        }

                        @Override
                        public void onAdClose() {
                            // Whichever of close or failure comes first cleans up and chains to
                            // the interstitial; a later callback finds the field null and does
                            // nothing.
                            if (ydSpread != null) {
                                YdAdTempHelper.getInstance().closeSpreadSpread(ydSpread.getReqId());
                                ydSpread.destroy();
                                ydSpread = null;
                                checkInterstitial();
                            }
                        }

                        @Override
                        public void onAdFailed(YdError ydError) {
                            // Failure chains to the interstitial exactly as close does.
                            if (ydSpread != null) {
                                YdAdTempHelper.getInstance().closeSpreadSpread(ydSpread.getReqId());
                                ydSpread.destroy();
                                ydSpread = null;
                                checkInterstitial();
                            }
                        }
                    }).build();
            ydSpread.requestSpread();
        } else {
            checkInterstitial();
        }
    }

    private void checkInterstitial() {
        // Uses the activity that brought the app back; if it is gone or finishing, no interstitial
        // is requested.
        if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
            return;
        }
        // Requested only when that activity's class name equals showActivityName.
        if (needWakeUpInterstitialAd() && (System.currentTimeMillis() - backgroundTime) > wakeParamsInterstitial.getWakeUpTime() && showActivityName.equals(activityRef.get().getComponentName().getClassName())) {
            //当前页面需与配置的activity名字相等才能展示
            ydInterstitial = new YdInterstitial.Builder(activityRef.get())
                    .setKey(wakeParamsInterstitial.getPlaceId())
                    .setIsHot(true)
                    .setInterstitialListener(new AdViewInterstitialListener() {
                        @Override
                        public void onAdReady() {
                            if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                                if (ydInterstitial != null) {
                                    ydInterstitial.destroy();
                                    ydInterstitial = null;
                                }
                                return;
                            }
                            // The user may have moved to another screen while the ad loaded, so
                            // the top activity is read again; if none is found the earlier
                            // foregroundName is kept.
                            Activity topActivity = DeviceUtil.getTopActivity();
                            if (topActivity != null) {
                                foregroundName = topActivity.getComponentName().getClassName();
                            }
                            // Shown only if the top activity still matches; otherwise the loaded
                            // ad is destroyed unshown.
                            if (ydInterstitial != null && showActivityName.equals(foregroundName)) {
                                ydInterstitial.show(activityRef.get());
                            } else if (ydInterstitial != null) {
                                ydInterstitial.destroy();
                                ydInterstitial = null;
                            }
                        }

                        @Override
                        public void onAdFailed(YdError ydError) {
                            // Failure and close both release the ad and clear the field.
                            if (ydInterstitial != null) {
                                ydInterstitial.destroy();
                                ydInterstitial = null;
                            }
                        }

                        @Override
                        public void onAdDisplay() {

                        }

                        @Override
                        public void onAdClick(String key) {

                        }

                        @Override
                        public void onAdClosed() {
                            if (ydInterstitial != null) {
                                ydInterstitial.destroy();
                                ydInterstitial = null;
                            }
                        }

                    })
                    .build();
            // Loads from the returning activity; onAdReady decides later whether to show it.
            ydInterstitial.requestInterstitial();
        }
    }
}
