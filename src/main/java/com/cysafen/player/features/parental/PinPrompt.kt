package com.cysafen.player.features.parental

import android.app.Activity
import android.app.Dialog
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.cysafen.player.core.base.xcDialog
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.databinding.DialogPinBinding

/** The parental PIN dialog (dialog_pin). */
object PinPrompt {

    /** Asks for the PIN; the right one unlocks for the session and runs [onOk]. */
    fun ask(act: Activity, onOk: () -> Unit) {
        show(act, "Parental lock", "Enter your PIN to open locked content.", "Unlock") { pin, b, dlg ->
            if (ParentalLock.tryUnlock(act, pin)) {
                dlg.dismiss()
                onOk()
            } else {
                b.pinError.text = "Wrong PIN. Please try again."
                b.pinError.visibility = View.VISIBLE
                b.pinInput.setText("")
            }
        }
    }

    /** Asks for a new PIN of 4 to 8 digits and passes it to [onPin]. */
    internal fun choose(act: Activity, onPin: (String) -> Unit) {
        show(act, "Choose a PIN", "Enter 4 to 8 digits. You will need this PIN to open locked content.", "Save") { pin, b, dlg ->
            if (pin.length in 4..8 && pin.all { it.isDigit() }) {
                dlg.dismiss()
                onPin(pin)
            } else {
                b.pinError.text = "The PIN must be 4 to 8 digits."
                b.pinError.visibility = View.VISIBLE
            }
        }
    }

    private fun show(act: Activity, title: String, message: String, ok: String,
                     check: (String, DialogPinBinding, Dialog) -> Unit) {
        val b = DialogPinBinding.inflate(act.layoutInflater)
        val dlg = xcDialog(act, b.root)
        b.pinTitle.text = title
        b.pinMessage.text = message
        b.pinError.visibility = View.GONE
        b.pinInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        b.pinInput.filters = arrayOf(InputFilter.LengthFilter(8))
        b.pinPositive.text = ok
        b.pinNegative.text = "Cancel"
        val submit = { check(b.pinInput.text.toString().trim(), b, dlg) }
        b.pinPositive.setOnClickListener { submit() }
        b.pinNegative.setOnClickListener { dlg.dismiss() }
        b.pinInput.setOnEditorActionListener { _, id, event ->
            // Hardware Enter comes as UNSPECIFIED with a key event; only its key-down counts.
            val done = id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO ||
                (id == EditorInfo.IME_ACTION_UNSPECIFIED && event?.action == KeyEvent.ACTION_DOWN)
            if (done) submit()
            done
        }
        dlg.show()
        b.pinInput.requestFocus()
    }
}
