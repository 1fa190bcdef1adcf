/*
 * Gives typed access to the views of the new-folder popup layout. Both inflate overloads expand
 * the layout and then pass its root to bind. bind accepts a root of any View type. The constructor
 * looks up six child views by id, so each one is reachable from a single field.
 */
package com.renvivo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import com.renvivo.app.R;

/** Binding of res/layout/popup_cloud_new_folder.xml, as the Android build would generate it. */
public final class PopupCloudNewFolderBinding implements ViewBinding {
    private final View rootView;
    public final android.widget.TextView tvTitle;
    public final android.widget.TextView tvOk;
    public final android.widget.TextView tvVisible;
    public final android.widget.EditText etContent;
    public final android.widget.ImageView ivDel;
    public final android.widget.TextView tvCancel;

    /**
     * No lookup is checked. A field stays null when its id is not found under rootView, and only
     * the first use of that field fails.
     */
    private PopupCloudNewFolderBinding(View rootView) {
        this.rootView = rootView;
        this.tvTitle = rootView.findViewById(R.id.tvTitle);
        this.tvOk = rootView.findViewById(R.id.tvOk);
        this.tvVisible = rootView.findViewById(R.id.tvVisible);
        this.etContent = rootView.findViewById(R.id.etContent);
        this.ivDel = rootView.findViewById(R.id.ivDel);
        this.tvCancel = rootView.findViewById(R.id.tvCancel);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static PopupCloudNewFolderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PopupCloudNewFolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached, so the returned root is the layout's own. With
        // attachToParent true it is added by hand, which needs a non-null parent.
        View root = inflater.inflate(R.layout.popup_cloud_new_folder, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static PopupCloudNewFolderBinding bind(View rootView) {
        return new PopupCloudNewFolderBinding(rootView);
    }
}
