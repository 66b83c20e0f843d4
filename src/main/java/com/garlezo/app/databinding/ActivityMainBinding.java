/*
 * Binds the main-screen layout to a holder with fifteen typed child-view fields and the root
 * LinearLayout. Instances come only from bind, which inflate calls after building the view tree.
 * bind resolves each id in declaration order and calls the private constructor only when every
 * lookup returns a view. The first failed lookup ends the search and becomes an exception naming
 * that view's resource.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

/**
 * All fields are final and set once in the constructor. A binding therefore always reflects the
 * tree it was built from, and a fresh inflate or bind is needed to point at a new one.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonForgetGarlezo;

  @NonNull
  public final Button buttonLists;

  /**
   * Typed ImageButton, unlike the three Button fields. The view under this id must be an
   * ImageButton, or bind fails with ClassCastException.
   */
  @NonNull
  public final ImageButton buttonScanner;

  @NonNull
  public final Button buttonSettings;

  @NonNull
  public final LinearLayout layoutConnectedInfo;

  @NonNull
  public final LinearLayout layoutLoading;

  @NonNull
  public final LinearLayout layoutScanArea;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textViewBatteryLevel;

  @NonNull
  public final TextView textViewConnectedDevice;

  @NonNull
  public final TextView textViewConnectionStatus;

  @NonNull
  public final TextView textViewDisconnectIcon;

  @NonNull
  public final TextView textViewFirmwareVersion;

  @NonNull
  public final TextView textViewLastData;

  @NonNull
  public final TextView textViewLoadingMessage;

  /**
   * Called only by bind, after every argument is confirmed non-null. Three Buttons, three
   * LinearLayouts and seven TextViews sit next to each other here, so reordering parameters
   * without the call site still compiles but misassigns views.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button buttonForgetGarlezo,
      @NonNull Button buttonLists, @NonNull ImageButton buttonScanner,
      @NonNull Button buttonSettings, @NonNull LinearLayout layoutConnectedInfo,
      @NonNull LinearLayout layoutLoading, @NonNull LinearLayout layoutScanArea,
      @NonNull ProgressBar progressBar, @NonNull TextView textViewBatteryLevel,
      @NonNull TextView textViewConnectedDevice, @NonNull TextView textViewConnectionStatus,
      @NonNull TextView textViewDisconnectIcon, @NonNull TextView textViewFirmwareVersion,
      @NonNull TextView textViewLastData, @NonNull TextView textViewLoadingMessage) {
    this.rootView = rootView;
    this.buttonForgetGarlezo = buttonForgetGarlezo;
    this.buttonLists = buttonLists;
    this.buttonScanner = buttonScanner;
    this.buttonSettings = buttonSettings;
    this.layoutConnectedInfo = layoutConnectedInfo;
    this.layoutLoading = layoutLoading;
    this.layoutScanArea = layoutScanArea;
    this.progressBar = progressBar;
    this.textViewBatteryLevel = textViewBatteryLevel;
    this.textViewConnectedDevice = textViewConnectedDevice;
    this.textViewConnectionStatus = textViewConnectionStatus;
    this.textViewDisconnectIcon = textViewDisconnectIcon;
    this.textViewFirmwareVersion = textViewFirmwareVersion;
    this.textViewLastData = textViewLastData;
    this.textViewLoadingMessage = textViewLoadingMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The same LinearLayout that bind cast and stored, not a new view.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is deferred to the next step so bind
    // always receives the inflated root itself.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, otherwise this throws before
      // any view is bound.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    // Lookups follow field order, and id always names the one being tried. For example, if
    // progressBar is absent, seven lookups succeed, the eighth breaks with id equal to
    // R.id.progressBar, and the seven TextView lookups after it never run.
    missingId: {
      id = R.id.buttonForgetGarlezo;
      Button buttonForgetGarlezo = ViewBindings.findChildViewById(rootView, id);
      if (buttonForgetGarlezo == null) {
        break missingId;
      }

      id = R.id.buttonLists;
      Button buttonLists = ViewBindings.findChildViewById(rootView, id);
      if (buttonLists == null) {
        break missingId;
      }

      id = R.id.buttonScanner;
      // The result is cast to ImageButton on assignment, so a view of another class under this id
      // throws ClassCastException rather than the missing-view exception below.
      ImageButton buttonScanner = ViewBindings.findChildViewById(rootView, id);
      if (buttonScanner == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      Button buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.layoutConnectedInfo;
      LinearLayout layoutConnectedInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectedInfo == null) {
        break missingId;
      }

      id = R.id.layoutLoading;
      LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.layoutScanArea;
      LinearLayout layoutScanArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutScanArea == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textViewBatteryLevel;
      TextView textViewBatteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (textViewBatteryLevel == null) {
        break missingId;
      }

      id = R.id.textViewConnectedDevice;
      TextView textViewConnectedDevice = ViewBindings.findChildViewById(rootView, id);
      if (textViewConnectedDevice == null) {
        break missingId;
      }

      id = R.id.textViewConnectionStatus;
      TextView textViewConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewConnectionStatus == null) {
        break missingId;
      }

      id = R.id.textViewDisconnectIcon;
      TextView textViewDisconnectIcon = ViewBindings.findChildViewById(rootView, id);
      if (textViewDisconnectIcon == null) {
        break missingId;
      }

      id = R.id.textViewFirmwareVersion;
      TextView textViewFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.textViewLastData;
      TextView textViewLastData = ViewBindings.findChildViewById(rootView, id);
      if (textViewLastData == null) {
        break missingId;
      }

      id = R.id.textViewLoadingMessage;
      TextView textViewLoadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (textViewLoadingMessage == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast also requires the layout's root
      // element to be a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, buttonForgetGarlezo, buttonLists,
          buttonScanner, buttonSettings, layoutConnectedInfo, layoutLoading, layoutScanArea,
          progressBar, textViewBatteryLevel, textViewConnectedDevice, textViewConnectionStatus,
          textViewDisconnectIcon, textViewFirmwareVersion, textViewLastData, textViewLoadingMessage);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, and the exception message carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
