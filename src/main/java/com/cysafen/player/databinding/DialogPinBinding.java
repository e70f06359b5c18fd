/*
 * Binds the dialog_pin layout: a LinearLayout root with an error TextView, an EditText for input,
 * a message TextView, two action TextViews and a SectionHeading title. bind is the single place
 * where views are resolved, and both inflate overloads end there. All six children must exist
 * before the constructor runs, and the first one missing aborts with a NullPointerException naming
 * its ID. The resulting fields are final, so the binding keeps pointing at the same views for its
 * lifetime.
 */
package com.cysafen.player.databinding;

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

import com.cysafen.player.R;
import com.cysafen.player.core.ui.SectionHeading;

public final class DialogPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pinError;

  /**
   * pinInput is the only editable field in this binding; the other children are display views.
   */
  @NonNull
  public final EditText pinInput;

  @NonNull
  public final TextView pinMessage;

  @NonNull
  public final TextView pinNegative;

  @NonNull
  public final TextView pinPositive;

  @NonNull
  public final SectionHeading pinTitle;

  private DialogPinBinding(@NonNull LinearLayout rootView, @NonNull TextView pinError,
      @NonNull EditText pinInput, @NonNull TextView pinMessage, @NonNull TextView pinNegative,
      @NonNull TextView pinPositive, @NonNull SectionHeading pinTitle) {
    this.rootView = rootView;
    this.pinError = pinError;
    this.pinInput = pinInput;
    this.pinMessage = pinMessage;
    this.pinNegative = pinNegative;
    this.pinPositive = pinPositive;
    this.pinTitle = pinTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent ignores the root's XML layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater, and addView handles attaching, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPinBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.pinError;
      TextView pinError = ViewBindings.findChildViewById(rootView, id);
      if (pinError == null) {
        break missingId;
      }

      id = R.id.pinInput;
      // findChildViewById returns a generic type, so the result is cast to EditText on assignment.
      // A view with this ID that is not an EditText raises a ClassCastException instead of being
      // treated as missing.
      EditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      // Lookup order determines which ID is reported. If pinError and pinInput are found but
      // pinMessage is not, id holds R.id.pinMessage, and pinNegative, pinPositive and pinTitle are
      // never searched.
      id = R.id.pinMessage;
      TextView pinMessage = ViewBindings.findChildViewById(rootView, id);
      if (pinMessage == null) {
        break missingId;
      }

      id = R.id.pinNegative;
      TextView pinNegative = ViewBindings.findChildViewById(rootView, id);
      if (pinNegative == null) {
        break missingId;
      }

      id = R.id.pinPositive;
      TextView pinPositive = ViewBindings.findChildViewById(rootView, id);
      if (pinPositive == null) {
        break missingId;
      }

      id = R.id.pinTitle;
      SectionHeading pinTitle = ViewBindings.findChildViewById(rootView, id);
      if (pinTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogPinBinding((LinearLayout) rootView, pinError, pinInput, pinMessage,
          pinNegative, pinPositive, pinTitle);
    }
    // The resource name of the failed ID goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
