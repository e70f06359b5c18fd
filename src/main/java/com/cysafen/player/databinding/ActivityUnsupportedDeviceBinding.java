/*
 * Binds the activity_unsupported_device layout to typed fields: a ScrollView root that holds one
 * SectionHeading and two TextViews. Both inflate overloads lead to bind, which finds each child by
 * ID and passes them all to the private constructor. A binding object therefore exists only when
 * every required view was found. It keeps no state beyond these final references.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysafen.player.R;
import com.cysafen.player.core.ui.SectionHeading;

public final class ActivityUnsupportedDeviceBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SectionHeading unsupportedChip;

  @NonNull
  public final TextView unsupportedDetail;

  @NonNull
  public final TextView unsupportedExit;

  private ActivityUnsupportedDeviceBinding(@NonNull ScrollView rootView,
      @NonNull SectionHeading unsupportedChip, @NonNull TextView unsupportedDetail,
      @NonNull TextView unsupportedExit) {
    this.rootView = rootView;
    this.unsupportedChip = unsupportedChip;
    this.unsupportedDetail = unsupportedDetail;
    this.unsupportedExit = unsupportedExit;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUnsupportedDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnsupportedDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters.
    // Attaching happens through addView below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_unsupported_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUnsupportedDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so a break out of this block leaves id
    // naming the first view that was not found. For example, if unsupportedChip is found but
    // unsupportedDetail is not, id holds R.id.unsupportedDetail and unsupportedExit is never
    // looked up.
    missingId: {
      id = R.id.unsupportedChip;
      SectionHeading unsupportedChip = ViewBindings.findChildViewById(rootView, id);
      if (unsupportedChip == null) {
        break missingId;
      }

      id = R.id.unsupportedDetail;
      TextView unsupportedDetail = ViewBindings.findChildViewById(rootView, id);
      if (unsupportedDetail == null) {
        break missingId;
      }

      id = R.id.unsupportedExit;
      TextView unsupportedExit = ViewBindings.findChildViewById(rootView, id);
      if (unsupportedExit == null) {
        break missingId;
      }

      // The cast requires the root to be a ScrollView; any other root type fails here with a
      // ClassCastException instead of the missing-view error.
      return new ActivityUnsupportedDeviceBinding((ScrollView) rootView, unsupportedChip,
          unsupportedDetail, unsupportedExit);
    }
    // This is reached only through a break, and it turns the numeric ID into its resource name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
