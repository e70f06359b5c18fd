package com.cysafen.player.features.catchup

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cysafen.player.core.database.entity.ChannelEntity
import kotlin.jvm.internal.Ref

/**
 * Shows group [index] in the right list: marks its category row selected and, unless that
 * group is already on show ([shown] holds the index shown), replaces the list with its rows.
 */
internal fun fillGroups(
    shown: Ref.IntRef,
    catViews: List<TextView>,
    right: LinearLayout,
    activity: CatchupActivity,
    groups: List<Pair<String, List<ChannelEntity>>>,
    index: Int,
) {
    val group = groups.getOrNull(index) ?: return
    catViews.forEachIndexed { i, v -> v.isSelected = i == index }
    if (shown.element == index) return
    shown.element = index
    right.removeAllViews()
    (right.parent as? ScrollView)?.scrollTo(0, 0)
    activity.fillGroup(right, group)
}

/** A click on category row [position]: its group is shown at once and focus moves into it. */
internal fun handleRowClick(
    position: Int,
    layout: LinearLayout,
    shown: Ref.IntRef,
    catViews: List<TextView>,
    activity: CatchupActivity,
    groups: List<Pair<String, List<ChannelEntity>>>,
    view: View,
) {
    fillGroups(shown, catViews, layout, activity, groups, position)
    // With nothing to focus on the right, focus stays on the clicked row.
    if (!activity.focusFirstFocusableDescendant(layout)) view.requestFocus()
}
