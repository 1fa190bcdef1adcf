/*
 * Pairs a wake-up delay in milliseconds with an ad place id, both read when the app returns from
 * background.
 */
package com.fl.saas.config.utils;

public class WakeParams {
    private long wakeUpTime;
    private String placeId;

    public WakeParams(long wakeUpTime, String placeId) {
        this.wakeUpTime = wakeUpTime;
        this.placeId = placeId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public long getWakeUpTime() {
        return wakeUpTime;
    }
}
