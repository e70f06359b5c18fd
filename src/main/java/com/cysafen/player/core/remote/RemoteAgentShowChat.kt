package com.cysafen.player.core.remote

/** Callback for text sent from the support chat. */
val showChat: (String) -> Unit = RemoteAgent::reply
