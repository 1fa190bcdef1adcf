/*
 * Gives typed access to the views of the fragment_sunshine_baby_product_introduction layout. Both
 * inflate overloads expand the layout and then hand its root to bind. bind casts that root to
 * FrameLayout, which throws if the layout's root is any other view, and looks up the single image
 * by id.
 */
package com.renvivo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.viewbinding.ViewBinding;
import com.renvivo.app.R;

/** The binding of fragment_sunshine_baby_product_introduction.xml, as the Android build generates it. */
public final class FragmentSunshineBabyProductIntroductionBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final ImageView ivEmpty;

    private FragmentSunshineBabyProductIntroductionBinding(FrameLayout rootView, ImageView ivEmpty) {
        this.rootView = rootView;
        this.ivEmpty = ivEmpty;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentSunshineBabyProductIntroductionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentSunshineBabyProductIntroductionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with attach false, so the returned view is the layout's
        // own root. When attachToParent is true, the root is added by hand, so parent must then be
        // non-null.
        View root = inflater.inflate(R.layout.fragment_sunshine_baby_product_introduction, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentSunshineBabyProductIntroductionBinding bind(View rootView) {
        // findViewById returns null when no view under the root has this id, so ivEmpty can be
        // null.
        return new FragmentSunshineBabyProductIntroductionBinding((FrameLayout) rootView, rootView.findViewById(R.id.ivEmpty));
    }
}
