/*
 * Holds typed references to the views of the activity_multiview layout: one button, two guidelines
 * and four numbered sets of slot, player view, progress bar and label. inflate builds the view
 * tree and hands its root to bind. bind looks up each required id in a fixed order and either
 * returns a binding that holds every view or throws, naming the first id it could not find. Every
 * field is set once in the private constructor, and bind is the only caller, so each field points
 * into the tree that getRoot returns.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysafen.player.R;

/**
 * Each numbered field is found on its own by id; bind only checks that the view exists somewhere
 * beneath the root, not which slot or parent it sits in.
 */
public final class ActivityMultiviewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns this same object unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final Guideline guidelineHorizontal;

  @NonNull
  public final Guideline guidelineVertical;

  @NonNull
  public final TextView label1;

  @NonNull
  public final TextView label2;

  @NonNull
  public final TextView label3;

  @NonNull
  public final TextView label4;

  /**
   * Typed as the media3 PlayerView. findChildViewById is generic, so a view of another class under
   * this id makes bind throw ClassCastException at the assignment, not the missing-view exception.
   */
  @NonNull
  public final PlayerView playerView1;

  @NonNull
  public final PlayerView playerView2;

  @NonNull
  public final PlayerView playerView3;

  @NonNull
  public final PlayerView playerView4;

  @NonNull
  public final ProgressBar progress1;

  @NonNull
  public final ProgressBar progress2;

  @NonNull
  public final ProgressBar progress3;

  @NonNull
  public final ProgressBar progress4;

  @NonNull
  public final FrameLayout slot1;

  @NonNull
  public final FrameLayout slot2;

  @NonNull
  public final FrameLayout slot3;

  @NonNull
  public final FrameLayout slot4;

  /**
   * Called only from bind after every lookup has succeeded, so no argument is null. The argument
   * order must match the constructor call at the end of bind, because many parameters share a type
   * and a swap would still compile.
   */
  private ActivityMultiviewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnMore,
      @NonNull Guideline guidelineHorizontal, @NonNull Guideline guidelineVertical,
      @NonNull TextView label1, @NonNull TextView label2, @NonNull TextView label3,
      @NonNull TextView label4, @NonNull PlayerView playerView1, @NonNull PlayerView playerView2,
      @NonNull PlayerView playerView3, @NonNull PlayerView playerView4,
      @NonNull ProgressBar progress1, @NonNull ProgressBar progress2,
      @NonNull ProgressBar progress3, @NonNull ProgressBar progress4, @NonNull FrameLayout slot1,
      @NonNull FrameLayout slot2, @NonNull FrameLayout slot3, @NonNull FrameLayout slot4) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.guidelineHorizontal = guidelineHorizontal;
    this.guidelineVertical = guidelineVertical;
    this.label1 = label1;
    this.label2 = label2;
    this.label3 = label3;
    this.label4 = label4;
    this.playerView1 = playerView1;
    this.playerView2 = playerView2;
    this.playerView3 = playerView3;
    this.playerView4 = playerView4;
    this.progress1 = progress1;
    this.progress2 = progress2;
    this.progress3 = progress3;
    this.progress4 = progress4;
    this.slot1 = slot1;
    this.slot2 = slot2;
    this.slot3 = slot3;
    this.slot4 = slot4;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the view bind received, which after inflate is the layout's own top view.
    return rootView;
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot always false so that parent only supplies layout params.
    // LayoutInflater then returns the layout's own root, not parent, which is what bind must
    // receive. When attachToParent is true, parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_multiview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere. Every lookup searches beneath rootView, and the final
   * cast requires rootView itself to be a ConstraintLayout.
   */
  @NonNull
  public static ActivityMultiviewBinding bind(@NonNull View rootView) {
    // Leaves the block with id holding the first required view that is missing.
    int id;
    missingId: {
      // The nineteen lookups run in field order. If btnMore and slot4 are both absent, the break
      // at the first one means the message names btnMore only.
      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.guidelineHorizontal;
      Guideline guidelineHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (guidelineHorizontal == null) {
        break missingId;
      }

      id = R.id.guidelineVertical;
      Guideline guidelineVertical = ViewBindings.findChildViewById(rootView, id);
      if (guidelineVertical == null) {
        break missingId;
      }

      id = R.id.label1;
      TextView label1 = ViewBindings.findChildViewById(rootView, id);
      if (label1 == null) {
        break missingId;
      }

      id = R.id.label2;
      TextView label2 = ViewBindings.findChildViewById(rootView, id);
      if (label2 == null) {
        break missingId;
      }

      id = R.id.label3;
      TextView label3 = ViewBindings.findChildViewById(rootView, id);
      if (label3 == null) {
        break missingId;
      }

      id = R.id.label4;
      TextView label4 = ViewBindings.findChildViewById(rootView, id);
      if (label4 == null) {
        break missingId;
      }

      id = R.id.playerView1;
      PlayerView playerView1 = ViewBindings.findChildViewById(rootView, id);
      if (playerView1 == null) {
        break missingId;
      }

      id = R.id.playerView2;
      PlayerView playerView2 = ViewBindings.findChildViewById(rootView, id);
      if (playerView2 == null) {
        break missingId;
      }

      id = R.id.playerView3;
      PlayerView playerView3 = ViewBindings.findChildViewById(rootView, id);
      if (playerView3 == null) {
        break missingId;
      }

      id = R.id.playerView4;
      PlayerView playerView4 = ViewBindings.findChildViewById(rootView, id);
      if (playerView4 == null) {
        break missingId;
      }

      id = R.id.progress1;
      ProgressBar progress1 = ViewBindings.findChildViewById(rootView, id);
      if (progress1 == null) {
        break missingId;
      }

      id = R.id.progress2;
      ProgressBar progress2 = ViewBindings.findChildViewById(rootView, id);
      if (progress2 == null) {
        break missingId;
      }

      id = R.id.progress3;
      ProgressBar progress3 = ViewBindings.findChildViewById(rootView, id);
      if (progress3 == null) {
        break missingId;
      }

      id = R.id.progress4;
      ProgressBar progress4 = ViewBindings.findChildViewById(rootView, id);
      if (progress4 == null) {
        break missingId;
      }

      id = R.id.slot1;
      FrameLayout slot1 = ViewBindings.findChildViewById(rootView, id);
      if (slot1 == null) {
        break missingId;
      }

      id = R.id.slot2;
      FrameLayout slot2 = ViewBindings.findChildViewById(rootView, id);
      if (slot2 == null) {
        break missingId;
      }

      id = R.id.slot3;
      FrameLayout slot3 = ViewBindings.findChildViewById(rootView, id);
      if (slot3 == null) {
        break missingId;
      }

      id = R.id.slot4;
      FrameLayout slot4 = ViewBindings.findChildViewById(rootView, id);
      if (slot4 == null) {
        break missingId;
      }

      // The cast runs only after every lookup has succeeded. A root that is not a ConstraintLayout
      // therefore throws ClassCastException here and never reaches the missing-id message.
      return new ActivityMultiviewBinding((ConstraintLayout) rootView, btnMore,
          guidelineHorizontal, guidelineVertical, label1, label2, label3, label4, playerView1,
          playerView2, playerView3, playerView4, progress1, progress2, progress3, progress4, slot1,
          slot2, slot3, slot4);
    }
    // getResourceName gives the "package:type/entry" form, for example
    // "com.cysafen.player:id/slot3" when slot3 is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break. A layout that lacks a required id fails on the first bind with
    // this message rather than leaving a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
