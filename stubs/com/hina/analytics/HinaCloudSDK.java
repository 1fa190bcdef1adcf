// Stand-in for the Hina analytics SDK (HinaCloudSDK): it sends nothing and records what it is given,
// so the app's reports can be read back.
package com.hina.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HinaCloudSDK {
    /** One recorded event or page view: its name and properties. */
    public static final class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private static HinaCloudSDK instance;
    private final String deviceUId;
    public final List<Event> events = new ArrayList<>();
    public final List<Event> screens = new ArrayList<>();

    private HinaCloudSDK(String deviceUId) {
        this.deviceUId = deviceUId;
    }

    /** Starts the SDK; the device id is made once and kept in the app's storage. */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hina", Context.MODE_PRIVATE);
        String id = prefs.getString("device_uid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_uid", id).commit();
        }
        instance = new HinaCloudSDK(id);
    }

    /** Null until {@link #init} ran. */
    public static HinaCloudSDK getInstance() {
        return instance;
    }

    public String getDeviceUId() {
        return deviceUId;
    }

    public void track(String eventName, JSONObject properties) {
        events.add(new Event(eventName, properties));
    }

    public void trackViewScreen(String screenName, JSONObject properties) {
        screens.add(new Event(screenName, properties));
    }
}
