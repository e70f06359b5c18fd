/*
 * Holds typed references to the views of the activity_player layout: a row of image buttons,
 * progress indicators, a media3 player view, two headings and many text views. inflate builds the
 * tree and passes its root to bind. bind looks up thirty-five required ids in alphabetical field
 * order, casts the root itself for the root field, and either builds the binding or throws naming
 * the first missing id. The top view is stored twice, as the private rootView returned by getRoot
 * and as the public root field.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysafen.player.R;
import com.cysafen.player.core.ui.SectionHeading;

/**
 * All fields are final and set only through bind, so a binding never exists with part of its views
 * missing.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * The same object as the public root field. Both are assigned from the one cast of the view
   * passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomOverlay;

  @NonNull
  public final ImageButton btnAi;

  @NonNull
  public final ImageButton btnAspect;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnChat;

  @NonNull
  public final ImageButton btnDecoder;

  @NonNull
  public final ImageButton btnGrid;

  @NonNull
  public final ImageButton btnInfo;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPrev;

  @NonNull
  public final ImageButton btnProgram;

  @NonNull
  public final ImageButton btnSubtitle;

  @NonNull
  public final ImageButton btnVpn;

  @NonNull
  public final ImageButton btnVpnRotate;

  @NonNull
  public final LinearLayout controlsRow;

  /**
   * Declared as plain View, so any view class under epgProgress or epgTrack passes the lookup;
   * only its existence is checked.
   */
  @NonNull
  public final View epgProgress;

  @NonNull
  public final View epgTrack;

  @NonNull
  public final ImageView imgChannelLogo;

  /**
   * Typed as SectionHeading, so the view under this id must be that class, or the generic lookup
   * throws ClassCastException.
   */
  @NonNull
  public final SectionHeading labelNext;

  @NonNull
  public final SectionHeading labelNow;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Not looked up by id. It is the bound root cast to ConstraintLayout, so it can never cause the
   * missing-view exception.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final View topTint;

  @NonNull
  public final TextView txtChannelNumber;

  @NonNull
  public final TextView txtChannelTitle;

  @NonNull
  public final TextView txtClock;

  @NonNull
  public final TextView txtFocusLabel;

  @NonNull
  public final TextView txtNextTime;

  @NonNull
  public final TextView txtNextTitle;

  @NonNull
  public final TextView txtNowTime;

  @NonNull
  public final TextView txtNowTitle;

  @NonNull
  public final TextView txtOverlayChannel;

  @NonNull
  public final TextView txtPlayerError;

  /**
   * bind passes the same cast root object for both rootView and root. The argument order must
   * follow the field order used in the final call to bind, since most parameters share types.
   */
  private ActivityPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomOverlay, @NonNull ImageButton btnAi, @NonNull ImageButton btnAspect,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnChat, @NonNull ImageButton btnDecoder,
      @NonNull ImageButton btnGrid, @NonNull ImageButton btnInfo, @NonNull ImageButton btnMore,
      @NonNull ImageButton btnNext, @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnPrev,
      @NonNull ImageButton btnProgram, @NonNull ImageButton btnSubtitle, @NonNull ImageButton btnVpn,
      @NonNull ImageButton btnVpnRotate, @NonNull LinearLayout controlsRow, @NonNull View epgProgress,
      @NonNull View epgTrack, @NonNull ImageView imgChannelLogo, @NonNull SectionHeading labelNext,
      @NonNull SectionHeading labelNow, @NonNull PlayerView playerView, @NonNull ProgressBar progressBar,
      @NonNull ConstraintLayout root, @NonNull View topTint, @NonNull TextView txtChannelNumber,
      @NonNull TextView txtChannelTitle, @NonNull TextView txtClock, @NonNull TextView txtFocusLabel,
      @NonNull TextView txtNextTime, @NonNull TextView txtNextTitle, @NonNull TextView txtNowTime,
      @NonNull TextView txtNowTitle, @NonNull TextView txtOverlayChannel,
      @NonNull TextView txtPlayerError) {
    this.rootView = rootView;
    this.bottomOverlay = bottomOverlay;
    this.btnAi = btnAi;
    this.btnAspect = btnAspect;
    this.btnBack = btnBack;
    this.btnChat = btnChat;
    this.btnDecoder = btnDecoder;
    this.btnGrid = btnGrid;
    this.btnInfo = btnInfo;
    this.btnMore = btnMore;
    this.btnNext = btnNext;
    this.btnPlayPause = btnPlayPause;
    this.btnPrev = btnPrev;
    this.btnProgram = btnProgram;
    this.btnSubtitle = btnSubtitle;
    this.btnVpn = btnVpn;
    this.btnVpnRotate = btnVpnRotate;
    this.controlsRow = controlsRow;
    this.epgProgress = epgProgress;
    this.epgTrack = epgTrack;
    this.imgChannelLogo = imgChannelLogo;
    this.labelNext = labelNext;
    this.labelNow = labelNow;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.root = root;
    this.topTint = topTint;
    this.txtChannelNumber = txtChannelNumber;
    this.txtChannelTitle = txtChannelTitle;
    this.txtClock = txtClock;
    this.txtFocusLabel = txtFocusLabel;
    this.txtNextTime = txtNextTime;
    this.txtNextTitle = txtNextTitle;
    this.txtNowTime = txtNowTime;
    this.txtNowTitle = txtNowTitle;
    this.txtOverlayChannel = txtOverlayChannel;
    this.txtPlayerError = txtPlayerError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the layout's top view, identical to the root field.
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container layout params and detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the inflated root rather than parent,
    // and bind gets the right view. Attaching is done afterwards by addView. attachToParent true
    // with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs rootView to be a ConstraintLayout with all thirty-five ids beneath it. It accepts a tree
   * from any source as long as it meets those conditions.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with id holding the first required view that is missing.
    int id;
    missingId: {
      // Lookups follow the alphabetical field order, so the reported id is the alphabetically
      // first missing one. For example, if both btnVpn and txtClock are absent, only btnVpn is
      // named.
      id = R.id.bottomOverlay;
      LinearLayout bottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bottomOverlay == null) {
        break missingId;
      }

      id = R.id.btnAi;
      ImageButton btnAi = ViewBindings.findChildViewById(rootView, id);
      if (btnAi == null) {
        break missingId;
      }

      id = R.id.btnAspect;
      ImageButton btnAspect = ViewBindings.findChildViewById(rootView, id);
      if (btnAspect == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChat;
      ImageButton btnChat = ViewBindings.findChildViewById(rootView, id);
      if (btnChat == null) {
        break missingId;
      }

      id = R.id.btnDecoder;
      ImageButton btnDecoder = ViewBindings.findChildViewById(rootView, id);
      if (btnDecoder == null) {
        break missingId;
      }

      id = R.id.btnGrid;
      ImageButton btnGrid = ViewBindings.findChildViewById(rootView, id);
      if (btnGrid == null) {
        break missingId;
      }

      id = R.id.btnInfo;
      ImageButton btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnNext;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      ImageButton btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnProgram;
      ImageButton btnProgram = ViewBindings.findChildViewById(rootView, id);
      if (btnProgram == null) {
        break missingId;
      }

      id = R.id.btnSubtitle;
      ImageButton btnSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitle == null) {
        break missingId;
      }

      id = R.id.btnVpn;
      ImageButton btnVpn = ViewBindings.findChildViewById(rootView, id);
      if (btnVpn == null) {
        break missingId;
      }

      id = R.id.btnVpnRotate;
      ImageButton btnVpnRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnVpnRotate == null) {
        break missingId;
      }

      id = R.id.controlsRow;
      LinearLayout controlsRow = ViewBindings.findChildViewById(rootView, id);
      if (controlsRow == null) {
        break missingId;
      }

      id = R.id.epgProgress;
      View epgProgress = ViewBindings.findChildViewById(rootView, id);
      if (epgProgress == null) {
        break missingId;
      }

      id = R.id.epgTrack;
      View epgTrack = ViewBindings.findChildViewById(rootView, id);
      if (epgTrack == null) {
        break missingId;
      }

      id = R.id.imgChannelLogo;
      ImageView imgChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgChannelLogo == null) {
        break missingId;
      }

      id = R.id.labelNext;
      SectionHeading labelNext = ViewBindings.findChildViewById(rootView, id);
      if (labelNext == null) {
        break missingId;
      }

      id = R.id.labelNow;
      SectionHeading labelNow = ViewBindings.findChildViewById(rootView, id);
      if (labelNow == null) {
        break missingId;
      }

      id = R.id.playerView;
      // A view of a different class under playerView throws ClassCastException from the generic
      // lookup rather than being reported as missing.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // This cast sits between the progressBar and topTint lookups. For a root that is not a
      // ConstraintLayout, a missing view earlier in the order is reported first, while a missing
      // topTint or later view is hidden by a ClassCastException thrown here.
      ConstraintLayout root = (ConstraintLayout) rootView;

      // Declared as plain View like the EPG views, so only its presence is required.
      id = R.id.topTint;
      View topTint = ViewBindings.findChildViewById(rootView, id);
      if (topTint == null) {
        break missingId;
      }

      id = R.id.txtChannelNumber;
      TextView txtChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelNumber == null) {
        break missingId;
      }

      id = R.id.txtChannelTitle;
      TextView txtChannelTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelTitle == null) {
        break missingId;
      }

      id = R.id.txtClock;
      TextView txtClock = ViewBindings.findChildViewById(rootView, id);
      if (txtClock == null) {
        break missingId;
      }

      id = R.id.txtFocusLabel;
      TextView txtFocusLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtFocusLabel == null) {
        break missingId;
      }

      id = R.id.txtNextTime;
      TextView txtNextTime = ViewBindings.findChildViewById(rootView, id);
      if (txtNextTime == null) {
        break missingId;
      }

      id = R.id.txtNextTitle;
      TextView txtNextTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtNextTitle == null) {
        break missingId;
      }

      id = R.id.txtNowTime;
      TextView txtNowTime = ViewBindings.findChildViewById(rootView, id);
      if (txtNowTime == null) {
        break missingId;
      }

      id = R.id.txtNowTitle;
      TextView txtNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtNowTitle == null) {
        break missingId;
      }

      id = R.id.txtOverlayChannel;
      TextView txtOverlayChannel = ViewBindings.findChildViewById(rootView, id);
      if (txtOverlayChannel == null) {
        break missingId;
      }

      id = R.id.txtPlayerError;
      TextView txtPlayerError = ViewBindings.findChildViewById(rootView, id);
      if (txtPlayerError == null) {
        break missingId;
      }

      // The root is cast a second time here. The cast cannot fail, because the same object was
      // already cast for root.
      return new ActivityPlayerBinding((ConstraintLayout) rootView, bottomOverlay, btnAi, btnAspect,
          btnBack, btnChat, btnDecoder, btnGrid, btnInfo, btnMore, btnNext, btnPlayPause, btnPrev,
          btnProgram, btnSubtitle, btnVpn, btnVpnRotate, controlsRow, epgProgress, epgTrack,
          imgChannelLogo, labelNext, labelNow, playerView, progressBar, root, topTint,
          txtChannelNumber, txtChannelTitle, txtClock, txtFocusLabel, txtNextTime, txtNextTitle,
          txtNowTime, txtNowTitle, txtOverlayChannel, txtPlayerError);
    }
    // Formats as "package:id/entry", for example "com.cysafen.player:id/btnVpnRotate" when
    // that button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break with id set to the first missing view. A layout edit that drops
    // or renames any of these ids fails here on the first bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
