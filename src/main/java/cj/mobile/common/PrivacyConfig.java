package cj.mobile.common;

public class PrivacyConfig {
    /**
     * The app's key; blank until the app sets it.
     */
    public static String APP_KEY = "";
}
