/*
 * Gives typed access to the dialog_settings layout: a ScrollView root and twenty-seven child
 * views. Among these are buttons, six edit fields, seven LinearLayout containers, a progress bar,
 * two switches and text views. Both inflate methods load the layout and pass it to bind, which can
 * also take a view inflated elsewhere. bind resolves every child before constructing, so all
 * public fields are non-null for the life of the object. A layout lacking any of the IDs fails
 * with a NullPointerException naming the first absent one in lookup order.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garlezo.app.R;

public final class DialogSettingsBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which returns it as a ScrollView so no cast is needed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  /**
   * A MaterialButton from the Material Components library; the view under this ID must be that
   * class or a subclass, or the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton buttonLanguage;

  /**
   * A LinearLayout container despite its name, not a Button; the field type follows the layout,
   * not the name.
   */
  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button buttonRenameDevice;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final EditText editTextConsecutiveLoopRereadValue;

  @NonNull
  public final EditText editTextDefaultCountryCode;

  @NonNull
  public final EditText editTextDefaultIndicator;

  @NonNull
  public final EditText editTextDefaultRetag;

  @NonNull
  public final EditText editTextDuration;

  @NonNull
  public final EditText editTextSleepDuration;

  @NonNull
  public final LinearLayout layoutConsecutiveLoopReread;

  @NonNull
  public final LinearLayout layoutConsecutiveLoopRereadValue;

  @NonNull
  public final LinearLayout layoutDeviceName;

  @NonNull
  public final LinearLayout layoutDuration;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final ProgressBar progressBarLoading;

  /**
   * This is the platform android.widget.Switch. A SwitchCompat or SwitchMaterial under this ID is
   * not a subclass of it, so bind would throw ClassCastException.
   */
  @NonNull
  public final Switch switchBeepEnabled;

  @NonNull
  public final Switch switchConsecutiveLoopReread;

  /**
   * Declared as an ImageButton despite its name, so it has no checked state; isChecked and
   * setChecked are not available on this field.
   */
  @NonNull
  public final ImageButton switchReadingMode;

  @NonNull
  public final TextView textViewAppVersionValue;

  @NonNull
  public final TextView textViewConsecutiveLoopRereadLabel;

  @NonNull
  public final TextView textViewDeviceNameValue;

  @NonNull
  public final TextView textViewDurationNote;

  @NonNull
  public final TextView textViewModeBouton;

  @NonNull
  public final TextView textViewModeContinue;

  /**
   * Called only from bind after every view is checked for null. Many parameters share a type, so
   * the argument order in bind must match this list exactly; a swapped pair would still compile
   * and bind the wrong views.
   */
  private DialogSettingsBinding(@NonNull ScrollView rootView, @NonNull Button buttonCancel,
      @NonNull MaterialButton buttonLanguage, @NonNull LinearLayout buttonLayout,
      @NonNull Button buttonRenameDevice, @NonNull Button buttonSave,
      @NonNull LinearLayout contentLayout, @NonNull EditText editTextConsecutiveLoopRereadValue,
      @NonNull EditText editTextDefaultCountryCode, @NonNull EditText editTextDefaultIndicator,
      @NonNull EditText editTextDefaultRetag, @NonNull EditText editTextDuration,
      @NonNull EditText editTextSleepDuration, @NonNull LinearLayout layoutConsecutiveLoopReread,
      @NonNull LinearLayout layoutConsecutiveLoopRereadValue,
      @NonNull LinearLayout layoutDeviceName, @NonNull LinearLayout layoutDuration,
      @NonNull LinearLayout loadingLayout, @NonNull ProgressBar progressBarLoading,
      @NonNull Switch switchBeepEnabled, @NonNull Switch switchConsecutiveLoopReread,
      @NonNull ImageButton switchReadingMode, @NonNull TextView textViewAppVersionValue,
      @NonNull TextView textViewConsecutiveLoopRereadLabel,
      @NonNull TextView textViewDeviceNameValue, @NonNull TextView textViewDurationNote,
      @NonNull TextView textViewModeBouton, @NonNull TextView textViewModeContinue) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonLanguage = buttonLanguage;
    this.buttonLayout = buttonLayout;
    this.buttonRenameDevice = buttonRenameDevice;
    this.buttonSave = buttonSave;
    this.contentLayout = contentLayout;
    this.editTextConsecutiveLoopRereadValue = editTextConsecutiveLoopRereadValue;
    this.editTextDefaultCountryCode = editTextDefaultCountryCode;
    this.editTextDefaultIndicator = editTextDefaultIndicator;
    this.editTextDefaultRetag = editTextDefaultRetag;
    this.editTextDuration = editTextDuration;
    this.editTextSleepDuration = editTextSleepDuration;
    this.layoutConsecutiveLoopReread = layoutConsecutiveLoopReread;
    this.layoutConsecutiveLoopRereadValue = layoutConsecutiveLoopRereadValue;
    this.layoutDeviceName = layoutDeviceName;
    this.layoutDuration = layoutDuration;
    this.loadingLayout = loadingLayout;
    this.progressBarLoading = progressBarLoading;
    this.switchBeepEnabled = switchBeepEnabled;
    this.switchConsecutiveLoopReread = switchConsecutiveLoopReread;
    this.switchReadingMode = switchReadingMode;
    this.textViewAppVersionValue = textViewAppVersionValue;
    this.textViewConsecutiveLoopRereadLabel = textViewConsecutiveLoopRereadLabel;
    this.textViewDeviceNameValue = textViewDeviceNameValue;
    this.textViewDurationNote = textViewDurationNote;
    this.textViewModeBouton = textViewModeBouton;
    this.textViewModeContinue = textViewModeContinue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so layout width and height set on the root element are
    // not turned into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here because an inflater that attaches returns parent instead of the
    // new root, and bind must get the root. The manual addView below handles attaching and fails
    // if parent is null.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first one missing leaves the block with its ID in "id".
    int id;
    // Checks run in the order listed, and only the first missing ID is reported per call, even if
    // several are absent.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonLanguage;
      // findChildViewById is generic, so the declared local type acts as a cast. A view of the
      // wrong class under this ID throws ClassCastException here instead of taking the missing-ID
      // path.
      MaterialButton buttonLanguage = ViewBindings.findChildViewById(rootView, id);
      if (buttonLanguage == null) {
        break missingId;
      }

      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.buttonRenameDevice;
      Button buttonRenameDevice = ViewBindings.findChildViewById(rootView, id);
      if (buttonRenameDevice == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.editTextConsecutiveLoopRereadValue;
      EditText editTextConsecutiveLoopRereadValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextConsecutiveLoopRereadValue == null) {
        break missingId;
      }

      id = R.id.editTextDefaultCountryCode;
      EditText editTextDefaultCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextDefaultCountryCode == null) {
        break missingId;
      }

      id = R.id.editTextDefaultIndicator;
      EditText editTextDefaultIndicator = ViewBindings.findChildViewById(rootView, id);
      if (editTextDefaultIndicator == null) {
        break missingId;
      }

      id = R.id.editTextDefaultRetag;
      EditText editTextDefaultRetag = ViewBindings.findChildViewById(rootView, id);
      if (editTextDefaultRetag == null) {
        break missingId;
      }

      id = R.id.editTextDuration;
      EditText editTextDuration = ViewBindings.findChildViewById(rootView, id);
      if (editTextDuration == null) {
        break missingId;
      }

      id = R.id.editTextSleepDuration;
      EditText editTextSleepDuration = ViewBindings.findChildViewById(rootView, id);
      if (editTextSleepDuration == null) {
        break missingId;
      }

      id = R.id.layoutConsecutiveLoopReread;
      LinearLayout layoutConsecutiveLoopReread = ViewBindings.findChildViewById(rootView, id);
      if (layoutConsecutiveLoopReread == null) {
        break missingId;
      }

      id = R.id.layoutConsecutiveLoopRereadValue;
      LinearLayout layoutConsecutiveLoopRereadValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutConsecutiveLoopRereadValue == null) {
        break missingId;
      }

      id = R.id.layoutDeviceName;
      LinearLayout layoutDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceName == null) {
        break missingId;
      }

      id = R.id.layoutDuration;
      LinearLayout layoutDuration = ViewBindings.findChildViewById(rootView, id);
      if (layoutDuration == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.progressBarLoading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.switchBeepEnabled;
      Switch switchBeepEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchBeepEnabled == null) {
        break missingId;
      }

      id = R.id.switchConsecutiveLoopReread;
      Switch switchConsecutiveLoopReread = ViewBindings.findChildViewById(rootView, id);
      if (switchConsecutiveLoopReread == null) {
        break missingId;
      }

      id = R.id.switchReadingMode;
      ImageButton switchReadingMode = ViewBindings.findChildViewById(rootView, id);
      if (switchReadingMode == null) {
        break missingId;
      }

      id = R.id.textViewAppVersionValue;
      TextView textViewAppVersionValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppVersionValue == null) {
        break missingId;
      }

      id = R.id.textViewConsecutiveLoopRereadLabel;
      TextView textViewConsecutiveLoopRereadLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewConsecutiveLoopRereadLabel == null) {
        break missingId;
      }

      id = R.id.textViewDeviceNameValue;
      TextView textViewDeviceNameValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewDeviceNameValue == null) {
        break missingId;
      }

      id = R.id.textViewDurationNote;
      TextView textViewDurationNote = ViewBindings.findChildViewById(rootView, id);
      if (textViewDurationNote == null) {
        break missingId;
      }

      id = R.id.textViewModeBouton;
      TextView textViewModeBouton = ViewBindings.findChildViewById(rootView, id);
      if (textViewModeBouton == null) {
        break missingId;
      }

      id = R.id.textViewModeContinue;
      TextView textViewModeContinue = ViewBindings.findChildViewById(rootView, id);
      if (textViewModeContinue == null) {
        break missingId;
      }

      // Reached only when all twenty-seven lookups pass; the cast requires the layout root to be a
      // ScrollView.
      return new DialogSettingsBinding((ScrollView) rootView, buttonCancel, buttonLanguage,
          buttonLayout, buttonRenameDevice, buttonSave, contentLayout,
          editTextConsecutiveLoopRereadValue, editTextDefaultCountryCode, editTextDefaultIndicator,
          editTextDefaultRetag, editTextDuration, editTextSleepDuration,
          layoutConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, layoutDeviceName,
          layoutDuration, loadingLayout, progressBarLoading, switchBeepEnabled,
          switchConsecutiveLoopReread, switchReadingMode, textViewAppVersionValue,
          textViewConsecutiveLoopRereadLabel, textViewDeviceNameValue, textViewDurationNote,
          textViewModeBouton, textViewModeContinue);
    }
    // For example, if every ID before switchBeepEnabled is found but that one is not, id still
    // holds R.id.switchBeepEnabled. The message then ends with its resource name in
    // package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
