/*
 * Binds the item_dialog_choice layout, a LinearLayout root with two TextViews. bind finds the two
 * children by ID, then reuses the root as the public choiceRow field, so choiceRow and getRoot
 * return the same view. Both inflate overloads end in bind, which throws a NullPointerException
 * naming any missing child.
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

public final class ItemDialogChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView choiceCheck;

  @NonNull
  public final TextView choiceLabel;

  /**
   * choiceRow is the root itself rather than a separate child view.
   */
  @NonNull
  public final LinearLayout choiceRow;

  private ItemDialogChoiceBinding(@NonNull LinearLayout rootView, @NonNull TextView choiceCheck,
      @NonNull TextView choiceLabel, @NonNull LinearLayout choiceRow) {
    this.rootView = rootView;
    this.choiceCheck = choiceCheck;
    this.choiceLabel = choiceLabel;
    this.choiceRow = choiceRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDialogChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not resolved into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDialogChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view. addView does, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_dialog_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDialogChoiceBinding bind(@NonNull View rootView) {
    int id;
    // If choiceCheck is missing, the break fires with id at R.id.choiceCheck and choiceLabel is
    // never searched.
    missingId: {
      id = R.id.choiceCheck;
      TextView choiceCheck = ViewBindings.findChildViewById(rootView, id);
      if (choiceCheck == null) {
        break missingId;
      }

      id = R.id.choiceLabel;
      TextView choiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (choiceLabel == null) {
        break missingId;
      }

      // This cast comes after both lookups, so a missing child is reported before a root of the
      // wrong type would cause a ClassCastException.
      LinearLayout choiceRow = (LinearLayout) rootView;

      return new ItemDialogChoiceBinding((LinearLayout) rootView, choiceCheck, choiceLabel,
          choiceRow);
    }
    // This is reached only on a break, and it names the missing view by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
