/*
 * Binds the dialog_manual_chip_entry layout: a LinearLayout root holding four edit fields and one
 * preview text view. The inflate methods load the layout and pass it to bind. bind looks up all
 * five children by ID and returns a fully filled instance, or throws a NullPointerException naming
 * the first ID it could not find.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

public final class DialogManualChipEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextCountryCode;

  @NonNull
  public final EditText editTextIndicator;

  @NonNull
  public final EditText editTextNumber;

  @NonNull
  public final EditText editTextRetag;

  @NonNull
  public final TextView textViewPreview;

  /**
   * Private and reached only from bind; the four EditText parameters share a type, so swapping two
   * in the call would still compile and silently mix up the fields.
   */
  private DialogManualChipEntryBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextCountryCode, @NonNull EditText editTextIndicator,
      @NonNull EditText editTextNumber, @NonNull EditText editTextRetag,
      @NonNull TextView textViewPreview) {
    this.rootView = rootView;
    this.editTextCountryCode = editTextCountryCode;
    this.editTextIndicator = editTextIndicator;
    this.editTextNumber = editTextNumber;
    this.editTextRetag = editTextRetag;
    this.textViewPreview = textViewPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManualChipEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManualChipEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the new root rather than parent, which is what
    // bind needs; attaching, if asked for, is a separate addView that needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_manual_chip_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManualChipEntryBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first one missing leaves the block with its ID in "id".
    int id;
    // The order of the lookups below is the order in which missing IDs are reported, one per call.
    missingId: {
      id = R.id.editTextCountryCode;
      EditText editTextCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextCountryCode == null) {
        break missingId;
      }

      id = R.id.editTextIndicator;
      EditText editTextIndicator = ViewBindings.findChildViewById(rootView, id);
      if (editTextIndicator == null) {
        break missingId;
      }

      id = R.id.editTextNumber;
      EditText editTextNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumber == null) {
        break missingId;
      }

      id = R.id.editTextRetag;
      EditText editTextRetag = ViewBindings.findChildViewById(rootView, id);
      if (editTextRetag == null) {
        break missingId;
      }

      id = R.id.textViewPreview;
      TextView textViewPreview = ViewBindings.findChildViewById(rootView, id);
      if (textViewPreview == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout for this cast to succeed.
      return new DialogManualChipEntryBinding((LinearLayout) rootView, editTextCountryCode,
          editTextIndicator, editTextNumber, editTextRetag, textViewPreview);
    }
    // Reached only through a break, with id holding the ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
