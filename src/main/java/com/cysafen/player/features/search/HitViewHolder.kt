package com.cysafen.player.features.search

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** A single rendered result row. */
internal class HitViewHolder(view: View) : RecyclerView.ViewHolder(view)
