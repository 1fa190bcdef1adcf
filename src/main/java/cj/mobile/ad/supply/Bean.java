/*
 * Serializable holder of one self-served ad's creative. It is filled field by field and passed
 * whole in an intent; SupplyVideoActivity reads it from the "bean" extra. Only url, the video
 * address, and ts, the countdown length, have getters here.
 */
package cj.mobile.ad.supply;

import java.io.Serializable;

/**
 * The creative of a self-served ad.
 */
public class Bean implements Serializable {
    public String ap;
    public String d_url;
    public String desc;
    public String title;
    public int tp;
    public String uid;
    public String url;
    /**
     * SupplyVideoActivity counts this down one per second. A value of 0 or below still gives the
     * reward at the first tick.
     */
    public int ts;
    public String t_url;

    public void setAp(String ap) {
        this.ap = ap;
    }

    public void setD_url(String d_url) {
        this.d_url = d_url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    /**
     * Seconds of the video to watch before the reward.
     */
    public int getTs() {
        return ts;
    }

    public void setT_url(String t_url) {
        this.t_url = t_url;
    }
}
