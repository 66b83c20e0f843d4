/*
 * Binds the list-overview layout to a holder with one final field for each of its four required
 * child views plus the root. Callers inflate or pass an existing tree to bind, which resolves each
 * child by id and either returns the finished binding or throws naming the first absent view.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

public final class ActivityListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonCreateList;

  @NonNull
  public final LinearLayout layoutEmptyState;

  @NonNull
  public final RecyclerView recyclerViewLists;

  /**
   * Reached only from bind, once all four views are known to be non-null. The binding keeps these
   * references and no other state.
   */
  private ActivityListBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonCreateList, @NonNull LinearLayout layoutEmptyState,
      @NonNull RecyclerView recyclerViewLists) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonCreateList = buttonCreateList;
    this.layoutEmptyState = layoutEmptyState;
    this.recyclerViewLists = recyclerViewLists;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout params without attaching. Adding by hand
    // afterwards means bind always gets the layout's own root, never the parent.
    View root = inflater.inflate(R.layout.activity_list, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    // Lookups run in field order. For example, if layoutEmptyState is absent, buttonBack and
    // buttonCreateList are found, id is left holding R.id.layoutEmptyState, and recyclerViewLists
    // is never searched for.
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonCreateList;
      Button buttonCreateList = ViewBindings.findChildViewById(rootView, id);
      if (buttonCreateList == null) {
        break missingId;
      }

      id = R.id.layoutEmptyState;
      LinearLayout layoutEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyState == null) {
        break missingId;
      }

      id = R.id.recyclerViewLists;
      RecyclerView recyclerViewLists = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewLists == null) {
        break missingId;
      }

      return new ActivityListBinding((LinearLayout) rootView, buttonBack, buttonCreateList,
          layoutEmptyState, recyclerViewLists);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows a
    // readable name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
