// Replaces LoadSir's LoadService (com.kingja.loadsir): switches a wrapped view between its content and
// state views (Callback subclasses, made on first use from their no-argument constructor).
package com.kingja.loadsir.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.callback.SuccessCallback;

import java.util.HashMap;
import java.util.Map;

public class LoadService<T> {
    private final View target;
    private final FrameLayout loadLayout;
    private final Callback.OnReloadListener onReloadListener;
    private final Map<Class<? extends Callback>, Callback> callbacks = new HashMap<>();
    private Class<? extends Callback> current = SuccessCallback.class;

    LoadService(View target, Callback.OnReloadListener onReloadListener) {
        this.target = target;
        this.onReloadListener = onReloadListener;
        loadLayout = new FrameLayout(target.getContext());
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            parent.removeViewAt(index);
            parent.addView(loadLayout, index, params);
        }
        loadLayout.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showSuccess() {
        showCallback(SuccessCallback.class);
    }

    /**
     * Any Callback class is made here on first use, unlike LoadSir, which throws for a callback
     * not added to its builder and posts the switch to the main thread when called from another
     * thread.
     */
    public void showCallback(Class<? extends Callback> callback) {
        current = callback;
        for (int i = loadLayout.getChildCount() - 1; i >= 0; i--) {
            View child = loadLayout.getChildAt(i);
            if (child != target) loadLayout.removeViewAt(i);
        }
        if (callback == SuccessCallback.class) {
            target.setVisibility(View.VISIBLE);
        } else {
            target.setVisibility(View.INVISIBLE);
            loadLayout.addView(stateView(callback));
        }
    }

    public Class<? extends Callback> getCurrentCallback() {
        return current;
    }

    public LoadService<T> setCallBack(Class<? extends Callback> callback, Transport transport) {
        transport.order(target.getContext(), stateView(callback));
        return this;
    }

    private View stateView(Class<? extends Callback> callback) {
        Callback cb = callbacks.get(callback);
        if (cb == null) {
            try {
                cb = callback.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(callback.getName(), e);
            }
            callbacks.put(callback, cb);
        }
        return cb.getRootView(target.getContext(), loadLayout, onReloadListener);
    }
}
