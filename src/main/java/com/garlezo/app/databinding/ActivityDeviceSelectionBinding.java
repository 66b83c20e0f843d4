/*
 * Wraps the device-selection layout in an object with one typed field per required child view.
 * inflate builds the view tree and passes it to bind, bind looks up each child by id, and the
 * private constructor stores the views it found. Since bind is the only way to get an instance,
 * every field points at a view that existed when the binding was built. If a view is missing, bind
 * throws instead of returning a partly filled object.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

public final class ActivityDeviceSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonLanguage;

  @NonNull
  public final Button buttonRefresh;

  @NonNull
  public final LinearLayout layoutScanning;

  @NonNull
  public final RecyclerView recyclerViewDevices;

  @NonNull
  public final TextView textViewNoDevices;

  /**
   * Private so that bind is the only entry point. It only stores the references it is given and
   * checks nothing itself.
   */
  private ActivityDeviceSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonLanguage, @NonNull Button buttonRefresh,
      @NonNull LinearLayout layoutScanning, @NonNull RecyclerView recyclerViewDevices,
      @NonNull TextView textViewNoDevices) {
    this.rootView = rootView;
    this.buttonLanguage = buttonLanguage;
    this.buttonRefresh = buttonRefresh;
    this.layoutScanning = layoutScanning;
    this.recyclerViewDevices = recyclerViewDevices;
    this.textViewNoDevices = textViewNoDevices;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build root layout params from, and the returned
    // tree is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params for the root. The false
    // stops it from attaching, and attaching is done by hand just below when requested.
    View root = inflater.inflate(R.layout.activity_device_selection, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent. With a null parent this call throws before
      // bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceSelectionBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.buttonLanguage;
      Button buttonLanguage = ViewBindings.findChildViewById(rootView, id);
      if (buttonLanguage == null) {
        break missingId;
      }

      id = R.id.buttonRefresh;
      Button buttonRefresh = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.layoutScanning;
      LinearLayout layoutScanning = ViewBindings.findChildViewById(rootView, id);
      if (layoutScanning == null) {
        break missingId;
      }

      id = R.id.recyclerViewDevices;
      RecyclerView recyclerViewDevices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDevices == null) {
        break missingId;
      }

      id = R.id.textViewNoDevices;
      TextView textViewNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoDevices == null) {
        break missingId;
      }

      // The cast needs the layout's root element to be a LinearLayout. Any other root type throws
      // ClassCastException here, after all five lookups have passed.
      return new ActivityDeviceSelectionBinding((LinearLayout) rootView, buttonLanguage,
          buttonRefresh, layoutScanning, recyclerViewDevices, textViewNoDevices);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
