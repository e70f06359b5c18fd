package com.cysafen.player.features.login.email

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cysafen.player.core.install.Install
import com.cysafen.player.features.login.LoginStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Email login with a one-time code (or trial signup): the "email" step sends a code to the typed
 * address, the "code" step verifies it, picks a line and hands its username and password to
 * [onLine]. The key the website returns is kept in "xc_account" (app_token, email, line).
 */
class EmailSignIn(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val ui: Inline,
    private val onSay: (String, Int) -> Unit,
    private val onStep: () -> Unit,
    private val onLine: (String, String) -> Unit,
) {
    /** The email form's field, Go button and Resend button. */
    class Inline(val field: EditText, val go: TextView, val again: TextView)

    /** Trial mode: the code request signs up instead of logging in. */
    var trial = false
    /** "email" or "code". */
    var step = "email"
    /** The address the code was sent to. */
    var email = ""
    /** When the last code was sent (epoch ms). */
    var lastSent = 0L
    /** A code is being verified. */
    var checking = false

    private var countdown: Job? = null
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    init {
        ui.go.setOnClickListener { go() }
        ui.again.setOnClickListener { resend() }
        ui.field.setOnEditorActionListener { _, _, _ -> go(); true }
        // In the code step the sixth digit logs in by itself.
        ui.field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (step == "code" && !checking && s != null && s.length == 6 && s.all { it.isDigit() }) go()
            }
        })
        emailStep(notify = false)
    }

    fun say(text: String, kind: Int) = onSay(text, kind)

    fun goLabel(): String = if (trial) LoginStrings.t("start") else "Continue"

    /** Re-enables [button] with [label]. */
    fun idle(button: TextView, label: String) {
        button.isEnabled = true
        button.alpha = 1f
        button.text = label
    }

    private fun busy(button: TextView, label: String) {
        button.isEnabled = false
        button.alpha = 0.55f
        button.text = label
    }

    /** Posts [body] as JSON to the website's [action]; null when the request fails. */
    suspend fun call(action: String, body: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(Request.Builder().url(Install.site(action))
                .post(body.toString().toRequestBody("application/json".toMediaType())).build())
                .execute().use { JSONObject(it.body?.string().orEmpty()) }
        }.getOrNull()
    }

    /** Go: send the code in the email step, verify it in the code step. */
    fun go() {
        if (!ui.go.isEnabled) return
        val typed = ui.field.text.toString().trim()
        if (step == "email") {
            if (typed.isEmpty()) { say("Please enter a valid email address, for example name@gmail.com.", 2); return }
            email = typed
            say("", 0)
            busy(ui.go, "Sending…")
            scope.launch { requestCode(typed, ui) }
        } else {
            if (checking) return
            if (typed.isEmpty()) { say("Please enter all 6 digits of the code.", 2); return }
            checking = true
            busy(ui.go, LoginStrings.t("signing_in"))
            scope.launch { submitCode(typed, ui) }
        }
    }

    /** Sends a new code to the same address; a failure goes back to the email step. */
    fun resend() {
        if (step != "code" || System.currentTimeMillis() - lastSent < 30_000) return
        countdown?.cancel()
        step = "email"
        busy(ui.again, "Sending…")
        scope.launch {
            requestCode(email, ui)
            if (step == "email") emailStep()
        }
    }

    /** Switches to the code step and starts the resend countdown. */
    fun inlineCode() {
        step = "code"
        checking = false
        ui.field.setText("")
        ui.field.hint = "6-digit code"
        ui.field.inputType = InputType.TYPE_CLASS_NUMBER
        idle(ui.go, "Log in")
        ui.again.visibility = View.VISIBLE
        say(LoginStrings.t("subtitle_code"), 1)
        onStep()
        ui.field.requestFocus()
        countdown?.cancel()
        countdown = scope.launch { runCountdown(ui) }
    }

    /** Back to the email step (keeps the typed address). */
    fun back() {
        checking = false
        emailStep()
    }

    private fun emailStep(notify: Boolean = true) {
        countdown?.cancel()
        step = "email"
        // Coming back from the code entry the field shows the address again; typed text stays.
        val fromCode = ui.field.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER
        ui.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        ui.field.hint = "name@example.com"
        if (fromCode) { ui.field.setText(email); ui.field.setSelection(ui.field.text.length) }
        ui.again.visibility = View.GONE
        idle(ui.go, goLabel())
        if (notify) onStep()
    }

    /** Picks the line from a verified reply (primary first, then the latest end), keeps the key
     *  and logs in with the line. */
    fun pickLine(reply: JSONObject) {
        val a = reply.optJSONArray("lines")
        val lines = (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }
            .filter { it.optString("username").isNotBlank() }
        if (lines.isEmpty()) {
            idle(ui.go, "Log in")
            say("There is no plan on this account yet.", 2)
            return
        }
        val line = lines.sortedWith(PickLineComparator(compareByDescending<JSONObject> { it.optBoolean("primary") })).first()
        ctx.getSharedPreferences("xc_account", Context.MODE_PRIVATE).edit()
            .putString("app_token", reply.optString("token"))
            .putString("email", email)
            .putString("line", line.optString("username"))
            .apply()
        back()
        onLine(line.optString("username"), line.optString("password"))
    }
}
