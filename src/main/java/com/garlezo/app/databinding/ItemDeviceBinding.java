/*
 * Wraps an inflated item_device layout, whose root is a LinearLayout holding two TextViews, so
 * callers reach the device name and address views through fields instead of repeated lookups. Both
 * inflate overloads route through bind, which resolves each child by ID once and fails fast if one
 * is absent.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

/**
 * 对应布局文件 res/layout/item_device.xml。本类可代替手动的 findViewById。
 */
public final class ItemDeviceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textViewDeviceAddress;

    @NonNull
    public final TextView textViewDeviceName;

    private ItemDeviceBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView textViewDeviceAddress,
            @NonNull TextView textViewDeviceName
    ) {
        this.rootView = rootView;
        this.textViewDeviceAddress = textViewDeviceAddress;
        this.textViewDeviceName = textViewDeviceName;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the inflated root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDeviceBinding inflate(
            @NonNull LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false makes the inflater return the new root itself rather than the parent.
        // Attaching is done by hand below, so a true attachToParent requires a non-null parent.
        View root = inflater.inflate(R.layout.item_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDeviceBinding bind(@NonNull View rootView) {
        // id1 holds the ID currently being looked up, so when a lookup returns null the exception
        // below names exactly that view.
        int id1 = R.id.textViewDeviceAddress;
        TextView textViewDeviceAddress = ViewBindings.findChildViewById(rootView, id1);
        if (textViewDeviceAddress != null) {
            id1 = R.id.textViewDeviceName;
            TextView textViewDeviceName = ViewBindings.findChildViewById(rootView, id1);
            if (textViewDeviceName != null) {
                // The cast requires the layout's top element to be a LinearLayout.
                return new ItemDeviceBinding((LinearLayout) rootView, textViewDeviceAddress, textViewDeviceName);
            }
        }
        String missingId = rootView.getResources().getResourceName(id1);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
