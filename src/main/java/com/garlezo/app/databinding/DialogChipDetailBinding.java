/*
 * Holds typed references to the views of the dialog_chip_detail layout: a ScrollView root with two
 * buttons, one editable comment field and seven text views. Both inflate methods load the layout
 * and end in bind, and bind can also be called on a view inflated elsewhere. bind looks up every
 * child before building the object, so no public field is ever null. If the layout lacks one of
 * the ten IDs, bind throws a NullPointerException naming that ID rather than letting the code fail
 * later at first use.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

public final class DialogChipDetailBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, whose return type is narrowed to ScrollView so
   * callers get scrolling methods without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonDelete;

  @NonNull
  public final Button buttonEditCode;

  @NonNull
  public final EditText editTextComment;

  @NonNull
  public final TextView textViewChipCode;

  @NonNull
  public final TextView textViewCountryCode;

  @NonNull
  public final TextView textViewIndicator;

  @NonNull
  public final TextView textViewNumber;

  @NonNull
  public final TextView textViewRetag;

  @NonNull
  public final TextView textViewScanDate;

  @NonNull
  public final TextView textViewScanType;

  /**
   * Private, so bind is the only way to build an instance; each argument has already been checked
   * for null there.
   */
  private DialogChipDetailBinding(@NonNull ScrollView rootView, @NonNull Button buttonDelete,
      @NonNull Button buttonEditCode, @NonNull EditText editTextComment,
      @NonNull TextView textViewChipCode, @NonNull TextView textViewCountryCode,
      @NonNull TextView textViewIndicator, @NonNull TextView textViewNumber,
      @NonNull TextView textViewRetag, @NonNull TextView textViewScanDate,
      @NonNull TextView textViewScanType) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.buttonEditCode = buttonEditCode;
    this.editTextComment = editTextComment;
    this.textViewChipCode = textViewChipCode;
    this.textViewCountryCode = textViewCountryCode;
    this.textViewIndicator = textViewIndicator;
    this.textViewNumber = textViewNumber;
    this.textViewRetag = textViewRetag;
    this.textViewScanDate = textViewScanDate;
    this.textViewScanType = textViewScanType;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the root's own layout
   * width and height attributes are not turned into layout parameters.
   */
  @NonNull
  public static DialogChipDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChipDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false even when attaching: if the inflater attached the view itself, it would
    // return parent instead of the new root, and bind would search the wrong view. With
    // attachToParent true, parent must be non-null or addView below throws.
    View root = inflater.inflate(R.layout.dialog_chip_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChipDetailBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first one missing leaves the block with its ID in "id".
    int id;
    // Lookups stop at the first failure, so one call reports only one missing ID: with both
    // buttonDelete and textViewRetag absent, the message names buttonDelete, and textViewRetag is
    // reported only after that is fixed.
    missingId: {
      id = R.id.buttonDelete;
      Button buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonEditCode;
      Button buttonEditCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonEditCode == null) {
        break missingId;
      }

      id = R.id.editTextComment;
      EditText editTextComment = ViewBindings.findChildViewById(rootView, id);
      if (editTextComment == null) {
        break missingId;
      }

      id = R.id.textViewChipCode;
      TextView textViewChipCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewChipCode == null) {
        break missingId;
      }

      id = R.id.textViewCountryCode;
      TextView textViewCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewCountryCode == null) {
        break missingId;
      }

      id = R.id.textViewIndicator;
      TextView textViewIndicator = ViewBindings.findChildViewById(rootView, id);
      if (textViewIndicator == null) {
        break missingId;
      }

      id = R.id.textViewNumber;
      TextView textViewNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewNumber == null) {
        break missingId;
      }

      id = R.id.textViewRetag;
      TextView textViewRetag = ViewBindings.findChildViewById(rootView, id);
      if (textViewRetag == null) {
        break missingId;
      }

      id = R.id.textViewScanDate;
      TextView textViewScanDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewScanDate == null) {
        break missingId;
      }

      id = R.id.textViewScanType;
      TextView textViewScanType = ViewBindings.findChildViewById(rootView, id);
      if (textViewScanType == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed; the cast requires the layout root to be a
      // ScrollView and throws ClassCastException otherwise.
      return new DialogChipDetailBinding((ScrollView) rootView, buttonDelete, buttonEditCode,
          editTextComment, textViewChipCode, textViewCountryCode, textViewIndicator, textViewNumber,
          textViewRetag, textViewScanDate, textViewScanType);
    }
    // Turns the numeric ID into a readable package:id/name string for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
