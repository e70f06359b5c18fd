/*
 * Binds the dialog_progress layout, a LinearLayout root with a message TextView and a
 * SectionHeading title. inflate builds the views and passes them to bind. bind finds both children
 * by ID before it constructs the binding, and throws a NullPointerException naming the first one
 * absent.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysafen.player.R;
import com.cysafen.player.core.ui.SectionHeading;

public final class DialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final SectionHeading dialogTitle;

  private DialogProgressBinding(@NonNull LinearLayout rootView, @NonNull TextView dialogMessage,
      @NonNull SectionHeading dialogTitle) {
    this.rootView = rootView;
    this.dialogMessage = dialogMessage;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent leaves the root without parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is never allowed to attach the view; addView does that, and it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    int id;
    // Only two lookups happen here. If dialogMessage is missing, the break fires with id at
    // R.id.dialogMessage and dialogTitle is not searched.
    missingId: {
      id = R.id.dialogMessage;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      SectionHeading dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The root is cast, not looked up, so it must be a LinearLayout.
      return new DialogProgressBinding((LinearLayout) rootView, dialogMessage, dialogTitle);
    }
    // The failing ID is converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
