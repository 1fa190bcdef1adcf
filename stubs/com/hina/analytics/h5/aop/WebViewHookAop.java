// Stand-in for the Hina analytics SDK's WebView hook (not served here): it records each URL it is
// given and loads nothing, since its caller loads the URL itself.
package com.hina.analytics.h5.aop;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class WebViewHookAop {

    public static final List<String> urls = new ArrayList<>();

    public static void loadUrl(WebView webView, String url) {
        urls.add(url);
    }
}
