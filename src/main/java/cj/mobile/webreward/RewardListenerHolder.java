package cj.mobile.webreward;

import cj.mobile.listener.CJRewardListener;

/**
 * Lets outside code hear about rewards given through RewardVideoJsBridge.
 */
public class RewardListenerHolder {
    public static CJRewardListener rewardListener;
}
