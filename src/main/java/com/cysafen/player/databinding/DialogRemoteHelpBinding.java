/*
 * Binds the dialog_remote_help layout: a ScrollView root with two Buttons and two TextViews.
 * Unlike the other dialog bindings here, its title is a plain TextView rather than a
 * SectionHeading. The inflate overloads create the tree and call bind, which resolves all four
 * children by ID before building the binding. The first absent child produces a
 * NullPointerException that carries its resource name.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysafen.player.R;

public final class DialogRemoteHelpBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * helpCancel and helpStart are typed as Button, so the views with these IDs must be Buttons or
   * subclasses, or assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final Button helpCancel;

  @NonNull
  public final TextView helpDescription;

  @NonNull
  public final Button helpStart;

  @NonNull
  public final TextView helpTitle;

  private DialogRemoteHelpBinding(@NonNull ScrollView rootView, @NonNull Button helpCancel,
      @NonNull TextView helpDescription, @NonNull Button helpStart, @NonNull TextView helpTitle) {
    this.rootView = rootView;
    this.helpCancel = helpCancel;
    this.helpDescription = helpDescription;
    this.helpStart = helpStart;
    this.helpTitle = helpTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRemoteHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes from the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRemoteHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view. addView does it afterward, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_remote_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRemoteHelpBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so a break reports the first one that failed. If helpCancel
    // and helpDescription resolve but helpStart does not, helpTitle is never searched.
    missingId: {
      id = R.id.helpCancel;
      Button helpCancel = ViewBindings.findChildViewById(rootView, id);
      if (helpCancel == null) {
        break missingId;
      }

      id = R.id.helpDescription;
      TextView helpDescription = ViewBindings.findChildViewById(rootView, id);
      if (helpDescription == null) {
        break missingId;
      }

      id = R.id.helpStart;
      Button helpStart = ViewBindings.findChildViewById(rootView, id);
      if (helpStart == null) {
        break missingId;
      }

      id = R.id.helpTitle;
      TextView helpTitle = ViewBindings.findChildViewById(rootView, id);
      if (helpTitle == null) {
        break missingId;
      }

      // The root must be a ScrollView, otherwise this cast throws a ClassCastException.
      return new DialogRemoteHelpBinding((ScrollView) rootView, helpCancel, helpDescription,
          helpStart, helpTitle);
    }
    // The ID is turned into a resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
