package com.cysafen.player.core.remote

/** Sends the person's reply to a message from support. */
val replyToSupport: (String) -> Unit = RemoteAgent::reply
