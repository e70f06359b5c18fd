/*
 * Packages a deferred call to fillGroups as a no-argument function, so the group fill starting at
 * index can be scheduled and run later.
 */
package com.cysafen.player.features.catchup

import android.widget.LinearLayout
import android.widget.TextView
import com.cysafen.player.core.database.entity.ChannelEntity
import kotlin.jvm.internal.Ref

/**
 * Fills the category groups into the right list, starting from [index].
 */
internal class CatchupBuildListFill(
    private val index: Int,
    private val shown: Ref.IntRef,
    private val catViews: List<TextView>,
    private val right: LinearLayout,
    private val activity: CatchupActivity,
    private val groups: List<Pair<String, List<ChannelEntity>>>,
) : () -> Unit {
    override fun invoke() {
        // shown is a shared Ref.IntRef rather than a copied Int, so the caller that built this
        // object sees any change fillGroups makes to it.
        fillGroups(shown, catViews, right, activity, groups, index)
    }
}
