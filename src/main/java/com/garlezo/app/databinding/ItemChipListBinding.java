/*
 * Binds one row of the item_chip_list layout: a LinearLayout root with an image button and six
 * text views. Both inflate methods load the layout and hand it to bind. bind finds each child by
 * ID in a fixed order and constructs the binding only when all seven are present; otherwise it
 * throws a NullPointerException naming the first one missing. Passing a parent with attachToParent
 * false gives the root layout parameters from that parent while leaving it detached for the
 * caller.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

public final class ItemChipListBinding implements ViewBinding {
  /**
   * Private and returned by getRoot as a LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonDeleteList;

  @NonNull
  public final TextView textViewChipCount;

  @NonNull
  public final TextView textViewCreatedDate;

  @NonNull
  public final TextView textViewLastModified;

  @NonNull
  public final TextView textViewListName;

  @NonNull
  public final TextView textViewListType;

  @NonNull
  public final TextView textViewTransferStatus;

  /**
   * Private so that instances come only from bind; the six TextView parameters share a type, so
   * their order must match the call in bind exactly.
   */
  private ItemChipListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonDeleteList, @NonNull TextView textViewChipCount,
      @NonNull TextView textViewCreatedDate, @NonNull TextView textViewLastModified,
      @NonNull TextView textViewListName, @NonNull TextView textViewListType,
      @NonNull TextView textViewTransferStatus) {
    this.rootView = rootView;
    this.buttonDeleteList = buttonDeleteList;
    this.textViewChipCount = textViewChipCount;
    this.textViewCreatedDate = textViewCreatedDate;
    this.textViewLastModified = textViewLastModified;
    this.textViewListName = textViewListName;
    this.textViewListType = textViewListType;
    this.textViewTransferStatus = textViewTransferStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChipListBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout width and height attributes are dropped; the
    // three-argument form with a parent keeps them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChipListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, because with attaching it would return parent and bind
    // would search the wrong view. The addView below needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_chip_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChipListBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first one missing leaves the block with its ID in "id".
    int id;
    // Only the first missing ID is reported per call: with buttonDeleteList and textViewListName
    // both absent, the message names buttonDeleteList.
    missingId: {
      id = R.id.buttonDeleteList;
      // The declared local type acts as a cast on the generic lookup, so a view of another class
      // under this ID throws ClassCastException rather than reaching the missing-ID path.
      ImageButton buttonDeleteList = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeleteList == null) {
        break missingId;
      }

      id = R.id.textViewChipCount;
      TextView textViewChipCount = ViewBindings.findChildViewById(rootView, id);
      if (textViewChipCount == null) {
        break missingId;
      }

      id = R.id.textViewCreatedDate;
      TextView textViewCreatedDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewCreatedDate == null) {
        break missingId;
      }

      id = R.id.textViewLastModified;
      TextView textViewLastModified = ViewBindings.findChildViewById(rootView, id);
      if (textViewLastModified == null) {
        break missingId;
      }

      id = R.id.textViewListName;
      TextView textViewListName = ViewBindings.findChildViewById(rootView, id);
      if (textViewListName == null) {
        break missingId;
      }

      id = R.id.textViewListType;
      TextView textViewListType = ViewBindings.findChildViewById(rootView, id);
      if (textViewListType == null) {
        break missingId;
      }

      id = R.id.textViewTransferStatus;
      TextView textViewTransferStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewTransferStatus == null) {
        break missingId;
      }

      // All seven lookups passed; the cast requires the layout root to be a LinearLayout.
      return new ItemChipListBinding((LinearLayout) rootView, buttonDeleteList, textViewChipCount,
          textViewCreatedDate, textViewLastModified, textViewListName, textViewListType,
          textViewTransferStatus);
    }
    // Reached only by a break; getResourceName turns id into a package:id/name string so the
    // message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
