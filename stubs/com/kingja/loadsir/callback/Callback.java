// Replaces LoadSir's Callback (com.kingja.loadsir): one state of a wrapped view, drawn from a layout.
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Callback {
    /** Called when the state's view is tapped; the target's reload listener runs with it. */
    public interface OnReloadListener {
        void onReload(View v);
    }

    private View rootView;

    protected abstract int onCreateView();

    /** The state's view, inflated once into the given parent's context. */
    public View getRootView(Context context, ViewGroup parent, OnReloadListener listener) {
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(onCreateView(), parent, false);
            rootView.setOnClickListener(v -> {
                if (listener != null) listener.onReload(v);
            });
        }
        return rootView;
    }
}
