/*
 * Gives the file browsing screen typed access to its layout's views, including the path bar and
 * add button: inflate inflates the layout and passes the root to bind, whose constructor finds
 * each of the ten views by id once, and getRoot returns that root.
 */
package com.renvivo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import com.renvivo.app.R;

/** Binding of res/layout/activity_cloud_file_browsing.xml, as the Android build would generate it. */
public final class ActivityCloudFileBrowsingBinding implements ViewBinding {
    private final View rootView;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    public final android.widget.ImageView ivTransportList;
    public final android.widget.ImageView ivDescription;
    public final android.widget.TextView tvSearch;
    public final android.widget.ImageView ivAdd;
    public final com.scwang.smart.refresh.layout.SmartRefreshLayout refreshLayout;
    public final android.widget.TextView tvRootPath;
    public final androidx.recyclerview.widget.RecyclerView rvPath;
    public final android.widget.TextView stvExpire;
    public final android.widget.TextView tvCount;

    private ActivityCloudFileBrowsingBinding(View rootView) {
        // The fields are final and set once here; a view absent from the layout leaves its field
        // null rather than failing now.
        this.rootView = rootView;
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        this.ivTransportList = rootView.findViewById(R.id.ivTransportList);
        this.ivDescription = rootView.findViewById(R.id.ivDescription);
        this.tvSearch = rootView.findViewById(R.id.tvSearch);
        // ivAdd, tvRootPath and rvPath are the views this binding has beyond the collection
        // screen's.
        this.ivAdd = rootView.findViewById(R.id.ivAdd);
        this.refreshLayout = rootView.findViewById(R.id.refreshLayout);
        this.tvRootPath = rootView.findViewById(R.id.tvRootPath);
        this.rvPath = rootView.findViewById(R.id.rvPath);
        this.stvExpire = rootView.findViewById(R.id.stvExpire);
        this.tvCount = rootView.findViewById(R.id.tvCount);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ActivityCloudFileBrowsingBinding inflate(LayoutInflater inflater) {
        // The one-argument form passes no parent, so the root is built unattached and its XML
        // layout params are dropped.
        return inflate(inflater, null, false);
    }

    public static ActivityCloudFileBrowsingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the layout's root rather than the parent;
        // adding it afterwards attaches the same view. A true attachToParent with a null parent
        // throws.
        View root = inflater.inflate(R.layout.activity_cloud_file_browsing, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityCloudFileBrowsingBinding bind(View rootView) {
        return new ActivityCloudFileBrowsingBinding(rootView);
    }
}
