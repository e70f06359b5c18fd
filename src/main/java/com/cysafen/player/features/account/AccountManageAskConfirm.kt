package com.cysafen.player.features.account

import android.app.Dialog
import android.widget.EditText

/** Close the dialog, then call back with the trimmed answers. */
class AccountManageAskConfirm(
    private val dlg: Dialog,
    private val onSave: (List<String>) -> Unit,
    private val boxes: List<EditText>,
) : () -> Unit {
    /**
     * Answers keep the order of boxes; whitespace-only input comes back as an empty string.
     */
    override fun invoke() { dlg.dismiss(); onSave(boxes.map { it.text.toString().trim() }) }
}
