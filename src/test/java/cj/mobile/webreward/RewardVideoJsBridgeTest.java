/*
 * Drives the reward-video JavaScript bridge the way a game page does: an activity hosts a WebView
 * that registers the bridge as rewardBridge, each test call goes through that registered instance
 * on a background thread, and the main looper is idled afterwards. Every URL the bridge loads into
 * the WebView is recorded and parsed as a loadAdResultCallbackInGame JSON payload, and calls on
 * the listener in RewardListenerHolder are recorded through a proxy. The tests follow an ad from
 * load through the video activity to close, with and without a reward, and also cover repeated
 * load calls and leaving the game.
 */
package cj.mobile.webreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import cj.ad.R;
import cj.mobile.CJRewardVideo;
import cj.mobile.ad.supply.reward.SupplyVideoActivity;
import cj.mobile.dialog.LoadingDialog;
import cj.mobile.listener.CJRewardListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The caller's part as in README: an activity with a WebView that registers the bridge, and page calls. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoJsBridgeTest {
    /**
     * Prefix of each URL the bridge loads to report an event; payload reads the JSON between it
     * and the closing parenthesis.
     */
    static final String CALLBACK = "javascript:loadAdResultCallbackInGame(";
    Activity page;
    WebView webView;
    /**
     * Each URL passed to the WebView's loadUrl, in call order; events and payload index into it.
     */
    final List<String> urls = new ArrayList<>();
    /**
     * One entry per call on the listener kept in RewardListenerHolder, written as the method name
     * followed by its arguments.
     */
    final List<String> held = new ArrayList<>();

    @Before
    public void openPage() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // The override records the URL and still calls super, so the shadow's last loaded URL
        // matches the last entry here.
        webView = new WebView(page) {
            @Override
            public void loadUrl(String url) {
                urls.add(url);
                super.loadUrl(url);
            }
        };
        page.setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is bound to this activity, this WebView and the ad id "ad1", the same id the
        // second test preloads directly.
        webView.addJavascriptInterface(new RewardVideoJsBridge(page, webView, "ad1"), "rewardBridge");
        // A proxy stands in for the reward listener: each call is recorded and answered with null.
        RewardListenerHolder.rewardListener = (CJRewardListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CJRewardListener.class}, (p, m, a) -> {
                    held.add(m.getName() + Arrays.toString(a));
                    return null;
                });
    }

    @After
    public void clearHolder() {
        // The holder is static, so it is reset after each test to keep one test's proxy out of the
        // next.
        RewardListenerHolder.rewardListener = null;
    }

    /** Calls the bridge as page JavaScript does, off the UI thread, then lets the UI thread run. */
    void pageCalls(Consumer<RewardVideoJsBridge> call) throws InterruptedException {
        RewardVideoJsBridge bridge = (RewardVideoJsBridge) shadowOf(webView).getJavascriptInterface("rewardBridge");
        // WebView runs JavaScript interface methods on a background thread, so the call runs on a
        // fresh thread; join waits for it, and idling the main looper then runs whatever the
        // bridge posted there.
        Thread thread = new Thread(() -> call.accept(bridge));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the ad activity the bridge started and lets its video start. */
    SupplyVideoActivity openAd() {
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(SupplyVideoActivity.class.getName(), intent.getComponent().getClassName());
        SupplyVideoActivity ad = Robolectric.buildActivity(SupplyVideoActivity.class, intent).setup().get();
        // Robolectric plays no video, so the prepared callback is fired by hand with a new
        // MediaPlayer to start playback as if the file had loaded.
        shadowOf(ad.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        return ad;
    }

    void waitSeconds(int seconds) {
        // Advances the main looper's clock by that many seconds, running every task due within it,
        // which drives the ad's timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    JSONObject payload(int i) throws Exception {
        String url = urls.get(i);
        // A call looks like javascript:loadAdResultCallbackInGame({...}); cutting off the prefix
        // and the final character leaves the JSON object.
        assertTrue(url, url.startsWith(CALLBACK) && url.endsWith(")"));
        return new JSONObject(url.substring(CALLBACK.length(), url.length() - 1));
    }

    List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            // Every recorded URL must be a callback, so this also fails if the bridge loaded
            // anything else.
            events.add(payload(i).getString("eventType"));
        }
        return events;
    }

    @Test
    public void pageLoadsWatchesAndClosesWithEachEventInOrder() throws Exception {
        pageCalls(bridge -> bridge.loadRewardAdInGame(7));
        // While the ad loads, a LoadingDialog is on screen.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        SupplyVideoActivity ad = openAd();
        // The loading dialog is gone once the ad activity is open and its video prepared.
        assertFalse(loading.isShowing());
        // Five seconds of playback reach the reward; the early-leave test counts down to the same
        // mark.
        waitSeconds(5);
        ad.findViewById(R.id.cj_close).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(Arrays.asList("onLoad", "onShow", "onVideoStart", "onVideoEnd", "onReward", "onClose"), events());
        // Entry 4 is onReward; its index echoes the 7 the page passed in.
        JSONObject reward = payload(4);
        assertEquals(7, reward.getInt("index"));
        // The holder's listener gets only onReward, with the same requestId the page received.
        assertEquals("[onReward[" + reward.getString("requestId") + "]]", held.toString());
        assertEquals(urls.get(5), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void callWhileLoadingShowsOnceAndCallWithReadyAdShowsAtOnce() throws Exception {
        // Both calls run on one background thread before the main looper idles, so the second
        // arrives while the first ad is still loading.
        pageCalls(bridge -> {
            bridge.loadRewardAdInGame(1);
            bridge.loadRewardAdInGame(2);
        });
        assertNotNull(shadowOf(page).getNextStartedActivity());
        // The second call starts no second activity and, as checked below, adds no event.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(Arrays.asList("onLoad"), events());

        // Preloads ad1 straight through the SDK singleton with this page as main activity; a
        // zero-length idle runs the tasks already due.
        CJRewardVideo.getInstance().setMainActivity(page);
        CJRewardVideo.getInstance().loadAd("ad1");
        waitSeconds(0);
        ((RewardVideoJsBridge) shadowOf(webView).getJavascriptInterface("rewardBridge")).loadRewardAdInGame(3);
        // With the ad ready, a call made on the main thread without idling has already started the
        // ad activity.
        assertNotNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void leavingEarlyOffersToKeepWatchingOrToLeaveWithoutReward() throws Exception {
        pageCalls(bridge -> bridge.loadRewardAdInGame(4));
        SupplyVideoActivity ad = openAd();
        waitSeconds(2);
        ad.findViewById(R.id.cj_close).performClick();
        Dialog skip = ShadowDialog.getLatestDialog();
        // After 2 of the 5 seconds, the close button opens a dialog counting the 3 left.
        assertEquals("3秒，就能获得奖励啦~", ((TextView) skip.findViewById(R.id.tv_desc)).getText().toString());
        // tv_look keeps watching and dismisses the dialog.
        skip.findViewById(R.id.tv_look).performClick();
        assertFalse(skip.isShowing());
        waitSeconds(1);
        // Back asks too; one more second has passed, so it counts 5 - 3 = 2.
        ad.onBackPressed();
        skip = ShadowDialog.getLatestDialog();
        assertEquals("2秒，就能获得奖励啦~", ((TextView) skip.findViewById(R.id.tv_desc)).getText().toString());
        // tv_skip leaves; ten more seconds then pass, well beyond the reward mark.
        skip.findViewById(R.id.tv_skip).performClick();
        waitSeconds(10);
        assertTrue(ad.isFinishing());
        // The video neither ended nor rewarded, and the listener was never called.
        assertEquals(Arrays.asList("onLoad", "onShow", "onVideoStart", "onClose"), events());
        assertTrue(held.isEmpty());
    }

    @Test
    public void backInGameFinishesThePage() throws Exception {
        // backInGame, called as the page would call it, finishes the hosting activity.
        pageCalls(RewardVideoJsBridge::backInGame);
        assertTrue(page.isFinishing());
    }
}
