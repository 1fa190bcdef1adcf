// Replaces LoadSir (com.kingja.loadsir, not served): wraps a view so that it can be switched between
// its own content (success) and state views such as empty or error.
package com.kingja.loadsir.core;

import android.view.View;

import com.kingja.loadsir.callback.Callback;

public class LoadSir {
    private static final LoadSir DEFAULT = new LoadSir();

    public static LoadSir getDefault() {
        return DEFAULT;
    }

    /** Puts the target in a frame in its parent's place; it shows the target until a state is asked for. */
    public LoadService<Object> register(View target, Callback.OnReloadListener onReloadListener) {
        return new LoadService<>(target, onReloadListener);
    }
}
