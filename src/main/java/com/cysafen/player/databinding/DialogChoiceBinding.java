/*
 * Binds the dialog_choice layout: a LinearLayout root that contains a SectionHeading title, a
 * ScrollView, a LinearLayout container and a TextView. The inflate overloads build the view tree
 * and hand it to bind. bind resolves the four children by ID before it constructs the binding, and
 * throws a NullPointerException that names the first child it could not find. All references are
 * final and are set once in the private constructor.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysafen.player.R;
import com.cysafen.player.core.ui.SectionHeading;

public final class DialogChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout choiceContainer;

  @NonNull
  public final ScrollView choiceScroll;

  @NonNull
  public final TextView dialogNegative;

  @NonNull
  public final SectionHeading dialogTitle;

  private DialogChoiceBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout choiceContainer, @NonNull ScrollView choiceScroll,
      @NonNull TextView dialogNegative, @NonNull SectionHeading dialogTitle) {
    this.rootView = rootView;
    this.choiceContainer = choiceContainer;
    this.choiceScroll = choiceScroll;
    this.dialogNegative = dialogNegative;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not turned into layout
    // parameters, because the inflater has no container to build them for.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater. When attachToParent is true, addView performs
    // it afterward, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChoiceBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it still holds the ID that failed. For
    // example, if choiceContainer and choiceScroll are found but dialogNegative is not, the
    // message names dialogNegative and dialogTitle is never searched.
    missingId: {
      id = R.id.choiceContainer;
      LinearLayout choiceContainer = ViewBindings.findChildViewById(rootView, id);
      if (choiceContainer == null) {
        break missingId;
      }

      id = R.id.choiceScroll;
      ScrollView choiceScroll = ViewBindings.findChildViewById(rootView, id);
      if (choiceScroll == null) {
        break missingId;
      }

      id = R.id.dialogNegative;
      TextView dialogNegative = ViewBindings.findChildViewById(rootView, id);
      if (dialogNegative == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      SectionHeading dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, otherwise this cast throws a ClassCastException even
      // though every child was found.
      return new DialogChoiceBinding((LinearLayout) rootView, choiceContainer, choiceScroll,
          dialogNegative, dialogTitle);
    }
    // The resource name makes the exception readable instead of showing a bare integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
