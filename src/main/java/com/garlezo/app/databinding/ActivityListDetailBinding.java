/*
 * Holds typed references to the eighteen child views of the list-detail layout, resolved once so
 * callers avoid repeated id lookups. inflate produces the view tree from the layout and forwards
 * it to bind. bind checks each required id in a fixed order and builds the binding through the
 * private constructor only when all eighteen are present. Otherwise it stops at the first absent
 * view and throws with that view's resource name. The root is kept separately and returned by
 * getRoot.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

public final class ActivityListDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAddLastScanned;

  @NonNull
  public final Button buttonAddManualHeader;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonExport;

  /**
   * The only ImageButton among this layout's buttons. The view under this id must be an
   * ImageButton, or the assignment in bind fails.
   */
  @NonNull
  public final ImageButton buttonScanner;

  @NonNull
  public final Button buttonSendMqtt;

  @NonNull
  public final LinearLayout layoutEmptyChips;

  @NonNull
  public final LinearLayout layoutTargetProgress;

  @NonNull
  public final ProgressBar progressBarQuay2;

  @NonNull
  public final ProgressBar progressBarTarget;

  @NonNull
  public final RecyclerView recyclerViewChips;

  @NonNull
  public final TextView textViewChipCount;

  @NonNull
  public final TextView textViewLastModified;

  @NonNull
  public final TextView textViewListName;

  @NonNull
  public final TextView textViewQuay2Progress;

  @NonNull
  public final TextView textViewStats;

  @NonNull
  public final TextView textViewTargetProgress;

  @NonNull
  public final TextView textViewTransferStatus;

  /**
   * The parameter order must match the argument list at the end of bind. Several neighbours share
   * a type (five Buttons, two ProgressBars, seven TextViews), so swapping two of them still
   * compiles but wires the wrong views.
   */
  private ActivityListDetailBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonAddLastScanned, @NonNull Button buttonAddManualHeader,
      @NonNull Button buttonBack, @NonNull Button buttonExport, @NonNull ImageButton buttonScanner,
      @NonNull Button buttonSendMqtt, @NonNull LinearLayout layoutEmptyChips,
      @NonNull LinearLayout layoutTargetProgress, @NonNull ProgressBar progressBarQuay2,
      @NonNull ProgressBar progressBarTarget, @NonNull RecyclerView recyclerViewChips,
      @NonNull TextView textViewChipCount, @NonNull TextView textViewLastModified,
      @NonNull TextView textViewListName, @NonNull TextView textViewQuay2Progress,
      @NonNull TextView textViewStats, @NonNull TextView textViewTargetProgress,
      @NonNull TextView textViewTransferStatus) {
    this.rootView = rootView;
    this.buttonAddLastScanned = buttonAddLastScanned;
    this.buttonAddManualHeader = buttonAddManualHeader;
    this.buttonBack = buttonBack;
    this.buttonExport = buttonExport;
    this.buttonScanner = buttonScanner;
    this.buttonSendMqtt = buttonSendMqtt;
    this.layoutEmptyChips = layoutEmptyChips;
    this.layoutTargetProgress = layoutTargetProgress;
    this.progressBarQuay2 = progressBarQuay2;
    this.progressBarTarget = progressBarTarget;
    this.recyclerViewChips = recyclerViewChips;
    this.textViewChipCount = textViewChipCount;
    this.textViewLastModified = textViewLastModified;
    this.textViewListName = textViewListName;
    this.textViewQuay2Progress = textViewQuay2Progress;
    this.textViewStats = textViewStats;
    this.textViewTargetProgress = textViewTargetProgress;
    this.textViewTransferStatus = textViewTransferStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact LinearLayout given to bind, so anything done to it acts on the displayed
    // hierarchy.
    return rootView;
  }

  @NonNull
  public static ActivityListDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching. The root then gets no layout params
    // derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only to build layout params. The false keeps the inflater
    // from attaching the tree itself.
    View root = inflater.inflate(R.layout.activity_list_detail, parent, false);
    if (attachToParent) {
      // Attaching here, after inflation, keeps bind working on the layout root rather than on the
      // parent. A null parent with attachToParent true throws at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListDetailBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    // Each lookup first records its id in the shared variable, so a break leaves id naming the
    // failed view. For example, if textViewStats is absent, fifteen lookups succeed, the sixteenth
    // breaks with id set to R.id.textViewStats, and the last two are never attempted.
    missingId: {
      id = R.id.buttonAddLastScanned;
      Button buttonAddLastScanned = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddLastScanned == null) {
        break missingId;
      }

      id = R.id.buttonAddManualHeader;
      Button buttonAddManualHeader = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddManualHeader == null) {
        break missingId;
      }

      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonExport;
      Button buttonExport = ViewBindings.findChildViewById(rootView, id);
      if (buttonExport == null) {
        break missingId;
      }

      id = R.id.buttonScanner;
      // The lookup's result is cast to the declared type on assignment. A view of another class
      // under this id throws ClassCastException instead of being reported as missing.
      ImageButton buttonScanner = ViewBindings.findChildViewById(rootView, id);
      if (buttonScanner == null) {
        break missingId;
      }

      id = R.id.buttonSendMqtt;
      Button buttonSendMqtt = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendMqtt == null) {
        break missingId;
      }

      id = R.id.layoutEmptyChips;
      LinearLayout layoutEmptyChips = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyChips == null) {
        break missingId;
      }

      id = R.id.layoutTargetProgress;
      LinearLayout layoutTargetProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutTargetProgress == null) {
        break missingId;
      }

      id = R.id.progressBarQuay2;
      ProgressBar progressBarQuay2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBarQuay2 == null) {
        break missingId;
      }

      id = R.id.progressBarTarget;
      ProgressBar progressBarTarget = ViewBindings.findChildViewById(rootView, id);
      if (progressBarTarget == null) {
        break missingId;
      }

      id = R.id.recyclerViewChips;
      RecyclerView recyclerViewChips = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewChips == null) {
        break missingId;
      }

      id = R.id.textViewChipCount;
      TextView textViewChipCount = ViewBindings.findChildViewById(rootView, id);
      if (textViewChipCount == null) {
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

      id = R.id.textViewQuay2Progress;
      TextView textViewQuay2Progress = ViewBindings.findChildViewById(rootView, id);
      if (textViewQuay2Progress == null) {
        break missingId;
      }

      id = R.id.textViewStats;
      TextView textViewStats = ViewBindings.findChildViewById(rootView, id);
      if (textViewStats == null) {
        break missingId;
      }

      id = R.id.textViewTargetProgress;
      TextView textViewTargetProgress = ViewBindings.findChildViewById(rootView, id);
      if (textViewTargetProgress == null) {
        break missingId;
      }

      id = R.id.textViewTransferStatus;
      TextView textViewTransferStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewTransferStatus == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null. The cast further needs the
      // layout root to be a LinearLayout.
      return new ActivityListDetailBinding((LinearLayout) rootView, buttonAddLastScanned,
          buttonAddManualHeader, buttonBack, buttonExport, buttonScanner, buttonSendMqtt,
          layoutEmptyChips, layoutTargetProgress, progressBarQuay2, progressBarTarget,
          recyclerViewChips, textViewChipCount, textViewLastModified, textViewListName,
          textViewQuay2Progress, textViewStats, textViewTargetProgress, textViewTransferStatus);
    }
    // Runs only after a break, with id holding the first view that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
