/*
 * Binds the item_channel layout, whose root is a MaterialCardView holding three ImageViews, a
 * TextView and a plain View. bind exposes the root twice, as the private rootView and as the
 * public cardRoot, and both refer to the same object. The remaining five children are found by ID
 * in a fixed order. A missing child stops construction with a NullPointerException naming it.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.cysafen.player.R;

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * cardRoot is the root view itself, not a separate child, so changes made through it affect what
   * getRoot returns.
   */
  @NonNull
  public final MaterialCardView cardRoot;

  @NonNull
  public final ImageView imgFavorite;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView imgPlaying;

  @NonNull
  public final TextView txtName;

  /**
   * viewIndicator is typed only as View, so any view type with that ID is accepted.
   */
  @NonNull
  public final View viewIndicator;

  private ItemChannelBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardRoot, @NonNull ImageView imgFavorite,
      @NonNull ImageView imgLogo, @NonNull ImageView imgPlaying, @NonNull TextView txtName,
      @NonNull View viewIndicator) {
    this.rootView = rootView;
    this.cardRoot = cardRoot;
    this.imgFavorite = imgFavorite;
    this.imgLogo = imgLogo;
    this.imgPlaying = imgPlaying;
    this.txtName = txtName;
    this.viewIndicator = viewIndicator;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the card's layout_ attributes from the XML are not turned into layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a MaterialCardView fails with a
      // ClassCastException before any child ID is checked.
      MaterialCardView cardRoot = (MaterialCardView) rootView;

      // id tracks the current lookup. If imgFavorite and imgLogo are found but imgPlaying is not,
      // the error names imgPlaying, and txtName and viewIndicator are never searched.
      id = R.id.imgFavorite;
      ImageView imgFavorite = ViewBindings.findChildViewById(rootView, id);
      if (imgFavorite == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.imgPlaying;
      ImageView imgPlaying = ViewBindings.findChildViewById(rootView, id);
      if (imgPlaying == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.viewIndicator;
      View viewIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewIndicator == null) {
        break missingId;
      }

      // The same root object is passed for both rootView and cardRoot.
      return new ItemChannelBinding((MaterialCardView) rootView, cardRoot, imgFavorite, imgLogo,
          imgPlaying, txtName, viewIndicator);
    }
    // The failing ID becomes its resource name in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
