package com.cysafen.player.features.catchup

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysafen.player.core.database.entity.ChannelEntity
import kotlin.jvm.internal.Ref

/**
 * Click listener for a category row; forwards the row's state to the row click handler.
 */
internal class CatchupRowClickListener(
    private val position: Int,
    private val layout: LinearLayout,
    private val shown: Ref.IntRef,
    private val catViews: List<TextView>,
    private val activity: CatchupActivity,
    private val groups: List<Pair<String, List<ChannelEntity>>>,
) : View.OnClickListener {
    /**
     * Ref.IntRef is a mutable box, so any change handleRowClick makes to shown is seen by every
     * holder of the same ref.
     */
    override fun onClick(view: View) {
        handleRowClick(position, layout, shown, catViews, activity, groups, view)
    }
}
