/*
 * Screen that plays a self-served reward video. It reads the Bean, the request id and the sound
 * flag from the intent, and fetches the RewardListener stored under that id in AdParser.listeners.
 * It plays the cached or remote video on a loop and, on the first preparation, starts a one-second
 * countdown on the main-thread handler. tick, leave and close share the seconds, started and
 * rewarded fields, which decide whether leaving asks first or closes at once.
 */
package cj.mobile.ad.supply.reward;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import cj.ad.R;
import cj.mobile.ad.supply.Bean;
import cj.mobile.cache.CacheManager;
import cj.mobile.core.AdParser;
import cj.mobile.reward.RewardListener;
import cj.mobile.reward.SkipDialog;
import cj.mobile.reward.SkipListener;

/**
 * Plays the creative of a self-served reward video. The reward is given once the video has played
 * for the creative's seconds; leaving before that asks through SkipDialog and gives no reward.
 */
public class SupplyVideoActivity extends Activity {
    public VideoView videoView;
    public RewardListener listener;
    public String requestId;
    public boolean videoSound;
    public int seconds;
    public boolean started;
    public boolean rewarded;
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each run lowers seconds by one. With ts 3, the runs come at 1s, 2s and 3s, and the third
     * brings seconds to 0. At that point playback stops and onVideoEnd, then onReward with this
     * screen's request id, go out; the screen stays open until leave.
     */
    public Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds--;
            if (seconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                rewarded = true;
                videoView.stopPlayback();
                listener.onVideoEnd();
                listener.onReward(requestId);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_supply_video);
        Bean bean = (Bean) getIntent().getSerializableExtra("bean");
        requestId = getIntent().getStringExtra("requestId");
        videoSound = getIntent().getBooleanExtra("isVideoSound", false);
        // The listener must already be stored under this request id before the activity starts,
        // since every callback here uses it; close removes the entry.
        listener = AdParser.listeners.get(requestId);
        seconds = bean.getTs();
        listener.onShow();
        videoView = findViewById(R.id.cj_video);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping keeps a video that is shorter than the countdown playing until the
                // reward.
                mp.setLooping(true);
                if (!videoSound) {
                    mp.setVolume(0f, 0f);
                }
                // started limits onVideoStart and the first tick to the first preparation only.
                if (!started) {
                    started = true;
                    listener.onVideoStart();
                    handler.postDelayed(tick, 1000);
                }
            }
        });
        // path returns the cached file when it exists and the URL otherwise, so an uncached video
        // streams.
        videoView.setVideoPath(CacheManager.getInstance(this).path(bean.getUrl()));
        videoView.start();
        findViewById(R.id.cj_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    public void leave() {
        if (rewarded) {
            close();
            return;
        }
        // The countdown is halted while the dialog is up, so time spent in it doesn't count; the
        // remaining seconds are passed to the dialog.
        handler.removeCallbacks(tick);
        videoView.pause();
        new SkipDialog(this, new SkipListener() {
            @Override
            public void onLook() {
                videoView.start();
                // Before the first preparation there is no countdown to resume; onPrepared will
                // start it.
                if (started) {
                    handler.postDelayed(tick, 1000);
                }
            }

            @Override
            public void onSkip() {
                close();
            }
        }, seconds).show();
    }

    public void close() {
        // Removing the tick stops it from firing after finish, and removing the map entry drops
        // the listener for this request id.
        handler.removeCallbacks(tick);
        AdParser.listeners.remove(requestId);
        listener.onClose();
        finish();
    }
}
