/*
 * Builds the remote-help screens on a given Activity: dialogs made with xcDialog around bound
 * layouts, and overlay views added straight to the window's decor view. Overlays carry a tag and
 * are looked up by it on each call, so a repeated call updates or replaces the one already there
 * instead of stacking another. popup records whether a choice was picked, so that only a dismissal
 * without a choice runs onDismiss. Every method here creates or changes views, so callers must be
 * on the main thread.
 */
package com.cysafen.player.core.remote

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.cysafen.player.core.base.confirmDialog
import com.cysafen.player.core.base.xcDialog
import com.cysafen.player.core.install.Install
import com.cysafen.player.databinding.DialogChoiceBinding
import com.cysafen.player.databinding.DialogRemoteHelpBinding
import com.cysafen.player.databinding.ItemDialogChoiceBinding

/** The remote-help screens: the request, the questions, the banner, the pointer and messages. */
object RemoteUi {

    private const val BAR = "xc_help_bar"
    private const val POINT = "xc_help_point"

    /** "Get remote help?" (dialog_remote_help); Start runs [onStart]. */
    fun requestHelp(act: Activity, onStart: () -> Unit) {
        val b = DialogRemoteHelpBinding.inflate(act.layoutInflater)
        val dlg = xcDialog(act, b.root)
        b.helpTitle.text = "Get help from ${Install.support}"
        b.helpDescription.text = "You will get a help code to tell ${Install.support}. With your OK, " +
            "they can then see this app on your TV and press its buttons for you. You can stop it at any time."
        b.helpStart.text = "Get a help code"
        b.helpCancel.text = "Cancel"
        // The dialog is dismissed before onStart runs, so it is already closing when whatever
        // onStart shows appears.
        b.helpStart.setOnClickListener { dlg.dismiss(); onStart() }
        b.helpCancel.setOnClickListener { dlg.dismiss() }
        dlg.show()
        // Focus is requested after show() so the D-pad starts on the Start button.
        b.helpStart.requestFocus()
    }

    fun confirm(act: Activity, title: String, message: String, yes: String, no: String, onYes: () -> Unit) {
        // A finishing activity gets no dialog, and onYes then never runs.
        if (!act.isFinishing) confirmDialog(act, title, message, yes, no, onYes)
    }

    /**
     * A question with [choices] (dialog_choice); BACK runs [onDismiss] instead. [hint] is a small
     * line under the choices.
     */
    fun popup(act: Activity, title: String, message: String, choices: List<Pair<String, () -> Unit>>,
              onDismiss: () -> Unit, hint: String? = null) {
        if (act.isFinishing) return
        val b = DialogChoiceBinding.inflate(act.layoutInflater)
        val dlg = xcDialog(act, b.root)
        // Set before dismiss() in each row's click handler, because dismissing fires the dismiss
        // listener; without the flag, picking a choice would also run onDismiss.
        var chosen = false
        b.dialogTitle.text = title
        val d = act.resources.displayMetrics.density
        fun line(s: String, size: Float, color: Int) = TextView(act).apply {
            text = s
            // Sizes are given in dp and converted by hand: 14f at density 2.0 becomes 28 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * d)
            setTextColor(color)
            setPadding(0, (6 * d).toInt(), 0, (6 * d).toInt())
        }
        b.choiceContainer.addView(line(message, 14f, 0xFFF2F3F5.toInt()))
        var first: View? = null
        for ((label, run) in choices) {
            val row = ItemDialogChoiceBinding.inflate(act.layoutInflater, b.choiceContainer, false)
            row.choiceLabel.text = label
            row.choiceCheck.visibility = View.GONE
            row.choiceRow.isFocusable = true
            row.choiceRow.isClickable = true
            row.choiceRow.setOnClickListener { chosen = true; dlg.dismiss(); run() }
            b.choiceContainer.addView(row.root)
            // Only the first row is kept, so focus starts on the first choice; with an empty list
            // nothing takes focus.
            if (first == null) first = row.choiceRow
        }
        if (hint != null) b.choiceContainer.addView(line(hint, 12f, 0xFFB8BDC7.toInt()))
        // With the negative button hidden, BACK is the only way to leave without choosing.
        b.dialogNegative.visibility = View.GONE
        dlg.setOnDismissListener { if (!chosen) onDismiss() }
        dlg.show()
        first?.requestFocus()
    }

    /** Shows, updates or removes the help banner (HelpSession.barText) on [act]. */
    fun bar(act: Activity) {
        // Does nothing when the activity has no window or its decor view is not a ViewGroup.
        val root = act.window?.decorView as? ViewGroup ?: return
        val text = HelpSession.barText()
        val old = root.findViewWithTag<TextView>(BAR)
        // A null text means no help state to show, so any banner present is removed.
        if (text == null) { old?.let { root.removeView(it) }; return }
        // An existing banner is only updated, which keeps at most one banner per window.
        if (old != null) { old.text = text; return }
        val d = act.resources.displayMetrics.density
        root.addView(TextView(act).apply {
            tag = BAR
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * d)
            setTextColor(0xFF081214.toInt())
            gravity = Gravity.CENTER
            setPadding((16 * d).toInt(), (6 * d).toInt(), (16 * d).toInt(), (6 * d).toInt())
            background = GradientDrawable().apply { setColor(0xF206C5E2.toInt()); cornerRadius = 14f * d }
            elevation = 30f * d
            // Not focusable, so D-pad focus can never land on the banner.
            isFocusable = false
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = (10 * d).toInt()
        })
    }

    /** A pointer ring at window position ([x], [y]) that fades out; nothing is tapped. */
    fun point(w: Window, x: Float, y: Float) {
        val root = w.decorView as? ViewGroup ?: return
        // A ring still fading from an earlier point is removed first, so only the newest point
        // shows.
        root.findViewWithTag<View>(POINT)?.let { root.removeView(it) }
        val size = (36 * root.resources.displayMetrics.density).toInt()
        val mark = View(root.context).apply {
            tag = POINT
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x5506C5E2)
                // The stroke is a tenth of the ring: 36 dp at density 2.0 is 72 px, giving a 7 px
                // stroke.
                setStroke(size / 10, 0xFF06C5E2.toInt())
            }
            // Shifts by half the size so the ring is centred on the point: x = 500 with size 72
            // puts its left edge at 464.
            translationX = x - size / 2f
            translationY = y - size / 2f
            elevation = 40f
        }
        root.addView(mark, FrameLayout.LayoutParams(size, size))
        // The ring stays fully visible for 1.2 s, fades over 0.4 s, then takes itself out of the
        // window.
        mark.animate().alpha(0f).setStartDelay(1200).setDuration(400)
            .withEndAction { root.removeView(mark) }.start()
    }

    /** A message from support with a reply field; Send passes the typed text to [onReply]. */
    fun message(act: Activity, text: String, onReply: (String) -> Unit) {
        // For a finishing activity the message is dropped and no reply can be sent.
        if (act.isFinishing) return
        val b = DialogChoiceBinding.inflate(act.layoutInflater)
        val dlg = xcDialog(act, b.root)
        val d = act.resources.displayMetrics.density
        b.dialogTitle.text = "Message from ${Install.support}"
        b.choiceContainer.addView(TextView(act).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * d)
            setTextColor(0xFFF2F3F5.toInt())
        })
        val field = EditText(act).apply {
            hint = "Type a reply"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setTextColor(0xFFF2F3F5.toInt())
            setHintTextColor(0xFF7E8794.toInt())
        }
        b.choiceContainer.addView(field)
        val send = ItemDialogChoiceBinding.inflate(act.layoutInflater, b.choiceContainer, false)
        send.choiceLabel.text = "Send reply"
        send.choiceCheck.visibility = View.GONE
        send.choiceRow.isFocusable = true
        send.choiceRow.setOnClickListener {
            val reply = field.text.toString().trim()
            // The reply is trimmed; an empty or whitespace-only reply keeps the dialog open and
            // calls nothing.
            if (reply.isNotEmpty()) { dlg.dismiss(); onReply(reply) }
        }
        b.choiceContainer.addView(send.root)
        b.dialogNegative.text = "Close"
        // Close dismisses without calling onReply.
        b.dialogNegative.setOnClickListener { dlg.dismiss() }
        dlg.show()
        send.choiceRow.requestFocus()
    }
}
