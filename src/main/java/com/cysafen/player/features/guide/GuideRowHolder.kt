package com.cysafen.player.features.guide

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

/** View holder wrapping a guide row layout. */
internal class GuideRowHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
