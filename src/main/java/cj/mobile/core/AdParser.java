package cj.mobile.core;

import cj.mobile.reward.RewardListener;

import java.util.HashMap;
import java.util.Map;

public class AdParser {
    /**
     * Reward listeners by requestId, for the activity that shows the ad.
     */
    public static final Map<String, RewardListener> listeners = new HashMap<>();
}
