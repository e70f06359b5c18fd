/*
 * Wraps a FrameLayout as a RecyclerView view holder with no extra state.
 */
package com.cysafen.player.features.sports

import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

class CardViewHolder(layout: FrameLayout) : RecyclerView.ViewHolder(layout)
