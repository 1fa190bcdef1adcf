// Stand-in for the Hina analytics SDK's click hook (not served here): it records the id of each
// clicked view.
package com.hina.analytics.autotrack.aop;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewClickHookAop {

    public static final List<Integer> clickedIds = new ArrayList<>();

    public static void trackViewOnClick(View view) {
        clickedIds.add(view.getId());
    }
}
