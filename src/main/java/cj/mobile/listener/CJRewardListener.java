/*
 * Events an app implements to follow a reward ad through load, show, play, reward and close, along
 * with clicks and errors.
 */
package cj.mobile.listener;

public interface CJRewardListener {
    void onLoad();

    void onShow();

    void onClick();

    void onVideoStart();

    void onVideoEnd();

    void onReward(String transId);

    void onClose();

    void onError(String code, String msg);
}
