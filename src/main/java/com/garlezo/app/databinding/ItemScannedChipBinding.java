/*
 * Holds typed references to the views of the item_scanned_chip layout: a LinearLayout root with
 * one ImageView and four TextViews for chip ID, quay separator, scan number and timestamp. Either
 * inflate overload produces the root and hands it to bind, which looks up each child once. The
 * fields are final, so the references stay fixed for the binding's lifetime. A missing child stops
 * construction with a NullPointerException naming its resource.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

public final class ItemScannedChipBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView iconCommented;

    @NonNull
    public final TextView textViewChipId;

    @NonNull
    public final TextView textViewQuaySeparator;

    @NonNull
    public final TextView textViewScanNumber;

    @NonNull
    public final TextView textViewTimestamp;

    private ItemScannedChipBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView iconCommented,
            @NonNull TextView textViewChipId,
            @NonNull TextView textViewQuaySeparator,
            @NonNull TextView textViewScanNumber,
            @NonNull TextView textViewTimestamp
    ) {
        this.rootView = rootView;
        this.iconCommented = iconCommented;
        this.textViewChipId = textViewChipId;
        this.textViewQuaySeparator = textViewQuaySeparator;
        this.textViewScanNumber = textViewScanNumber;
        this.textViewTimestamp = textViewTimestamp;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemScannedChipBinding inflate(@NonNull LayoutInflater inflater) {
        // This form uses no parent and does not attach, so the root gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemScannedChipBinding inflate(
            @NonNull LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // The root is inflated detached so the inflater returns it rather than the parent. When
        // attachToParent is true, parent must be non-null for the addView that follows.
        View root = inflater.inflate(R.layout.item_scanned_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemScannedChipBinding bind(@NonNull View rootView) {
        // Lookups run in a fixed order, and the first null ends the chain with id1 still holding
        // that view's ID. For example, if only textViewScanNumber is absent, the first three
        // lookups succeed and the error names the scan number ID.
        int id1 = R.id.iconCommented;
        ImageView iconCommented = ViewBindings.findChildViewById(rootView, id1);
        if (iconCommented != null) {
            id1 = R.id.textViewChipId;
            TextView textViewChipId = ViewBindings.findChildViewById(rootView, id1);
            if (textViewChipId != null) {
                id1 = R.id.textViewQuaySeparator;
                TextView textViewQuaySeparator = ViewBindings.findChildViewById(rootView, id1);
                if (textViewQuaySeparator != null) {
                    id1 = R.id.textViewScanNumber;
                    TextView textViewScanNumber = ViewBindings.findChildViewById(rootView, id1);
                    if (textViewScanNumber != null) {
                        id1 = R.id.textViewTimestamp;
                        TextView textViewTimestamp = ViewBindings.findChildViewById(rootView, id1);
                        if (textViewTimestamp != null) {
                            // This is reached only when all five children were found, and the cast
                            // requires the layout's top element to be a LinearLayout.
                            return new ItemScannedChipBinding(
                                (LinearLayout) rootView,
                                iconCommented,
                                textViewChipId,
                                textViewQuaySeparator,
                                textViewScanNumber,
                                textViewTimestamp
                            );
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its package:type/name form, so the message
        // shows a readable name.
        String missingId = rootView.getResources().getResourceName(id1);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
