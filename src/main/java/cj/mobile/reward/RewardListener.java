/*
 * Internal reward-ad events, from load through play to reward and close.
 */
package cj.mobile.reward;

public interface RewardListener {
    void onLoad();

    void onShow();

    void onVideoStart();

    void onVideoEnd();

    void onReward(String requestId);

    void onClose();
}
