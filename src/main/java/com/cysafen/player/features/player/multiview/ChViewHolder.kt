/*
 * Holds a LinearLayout for RecyclerView reuse and keeps no other state.
 */
package com.cysafen.player.features.player.multiview

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class ChViewHolder(v: LinearLayout) : RecyclerView.ViewHolder(v)
