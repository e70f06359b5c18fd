package com.cysafen.player.features.login.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.R
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.login.SavedAccounts
import com.cysafen.player.features.splash.activity.SplashActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks for the provider's server address.
 *
 * A built-in address or an address from an xcplayer://server link is tried
 * first. Once a server answers, the login screen opens.
 */
class ServerActivity : BaseActivity() {

    /**
     * Read by look() every time it runs, so whatever is in it at that moment is the address tried,
     * including text set by code for the built-in address or a link.
     */
    private lateinit var field: EditText
    private lateinit var go: TextView
    private lateinit var note: TextView
    /**
     * Set just before the background check starts and cleared when it returns, so repeated taps or
     * Enter presses during a check are ignored.
     */
    private var busy = false
    /**
     * look() reads these views' visibility to tell a quiet attempt from a typed one, so the list
     * must be filled before the first call to look().
     */
    private var asking: List<View> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view is built, which leaves the lateinit fields unset.
        if (blockedByGate) return

        val d = resources.displayMetrics.density
        // Converts dp to pixels and truncates; at density 2.0, dp(28) gives 56 pixels.
        fun dp(v: Int) = (v * d).toInt()

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
        }

        val logo = ImageView(this).apply {
            setImageResource(R.drawable.app_logo_wide)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_START
            contentDescription = "Signal One Tv"
        }

        val title = makeText("Server address", 24f, Color.WHITE, bold = true)
        val info = makeText(
            "Type the address your TV provider gave you. You do this once.",
            14f,
            0xFFB8BDC7.toInt()
        )
        info.setLineSpacing(0f, 1.2f)

        content.addView(logo, LinearLayout.LayoutParams(dp(232), dp(42)))
        content.addView(title, below(30))
        content.addView(info, below(10))

        field = EditText(this).apply {
            setBackgroundResource(R.drawable.bg_login_field)
            hint = "tv.example.com"
            setHintTextColor(0xFF7E8794.toInt())
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_ACTION_GO
            setPadding(dp(14), 0, dp(14), 0)
            setText(Install.serverName)
            // Hardware Enter arrives as IME_ACTION_UNSPECIFIED with a key event, and only its
            // ACTION_DOWN counts, so one press starts one check. Returning enter marks the action
            // as handled.
            setOnEditorActionListener { _, id, event ->
                val enter = id == EditorInfo.IME_ACTION_GO ||
                    (id == EditorInfo.IME_ACTION_UNSPECIFIED && event != null &&
                        event.action == KeyEvent.ACTION_DOWN)
                if (enter) look()
                enter
            }
        }

        go = makeText("Continue", 15f, 0xFF081214.toInt(), bold = true).apply {
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.login_continue)
            isClickable = true
            isFocusable = true
            setOnClickListener { look() }
        }

        note = makeText("", 13f, 0xFFFFB4A8.toInt())
        note.setLineSpacing(0f, 1.2f)

        val privacy = makeText("Privacy policy", 13f, 0xFFA9BBC4.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), 0, dp(12), 0)
            setBackgroundResource(R.drawable.bg_login_link)
            setTextColor(ContextCompat.getColorStateList(context, R.color.login_link_text))
            isClickable = true
            isFocusable = true
            setOnClickListener { openPrivacyPolicy() }
        }

        content.addView(field, below(20, 48))
        content.addView(go, below(16, 48))
        content.addView(note, below(14))
        content.addView(privacy, LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)).apply {
            topMargin = dp(8)
        })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF08090C.toInt())
            isFillViewport = true
        }
        scroll.addView(FrameLayout(this).apply {
            // The content column is fixed at 480dp, kept at the top and centred horizontally
            // inside the full-width frame.
            addView(content, FrameLayout.LayoutParams(dp(480), WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(24)
            })
        })
        setContentView(scroll)
        field.requestFocus()

        // Assigned here, after all three views exist and before any call to look() below.
        asking = listOf(title, info, field)

        // A built-in address is tried quietly, with the fields hidden.
        val bundled = "tv.provider.example:8080"
        // The built-in address is used only when no server is stored and no link came in, so it
        // never overrides either of them.
        if (bundled.isNotEmpty() && Install.server.isEmpty() && linked() == null) {
            field.setText(bundled)
            field.setSelection(bundled.length)
            asking.forEach { it.visibility = View.GONE }
            look()
        }

        // The server address can arrive on an xcplayer://server link so nobody
        // has to type it.
        linked()?.let { address ->
            // Opening the link again must not undo a finished connection.
            if (Install.server.isNotEmpty() &&
                Install.candidates(address).any { it.substringAfter("://") == Install.serverName }
            ) {
                // A link whose candidates already include the stored server name, compared without
                // the scheme, skips this screen and goes to the splash screen.
                startActivity(Intent(this, SplashActivity::class.java))
                finish()
                return
            }
            field.setText(address)
            field.setSelection(address.length)
            // With no server stored, the linked address is checked at once. Otherwise the user has
            // to confirm it, because a successful change clears the saved logins.
            if (Install.server.isEmpty()) look()
            else note.text = "Press Continue to use $address. You will log in again there."
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With a server already set, going back returns to the login.
                if (Install.server.isNotEmpty()) startActivity(Intent(this@ServerActivity, LoginActivity::class.java))
                finish()
            }
        })
    }

    /**
     * Font padding is turned off so the margins from below() give the visible spacing.
     */
    private fun makeText(text: String, sizeSp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(color)
        includeFontPadding = false
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun below(top: Int, height: Int = WRAP_CONTENT): LinearLayout.LayoutParams {
        val d = resources.displayMetrics.density
        // A positive height is treated as dp; WRAP_CONTENT, which is negative, passes through
        // unchanged. At density 2.0, below(20, 48) gives a 96-pixel height and a 40-pixel top
        // margin.
        return LinearLayout.LayoutParams(MATCH_PARENT, if (height > 0) (height * d).toInt() else height).apply {
            topMargin = (top * d).toInt()
        }
    }

    private fun look() {
        if (busy) return
        val typed = field.text.toString().trim()
        // When no candidate can be made from the text, including blank input, the user is prompted
        // and no check runs.
        if (Install.candidates(typed).isEmpty()) {
            note.text = "Type the address first, for example tv.example.com"
            return
        }
        // A hidden field means the address is being tried quietly.
        val quiet = asking.any { it.visibility != View.VISIBLE }
        busy = true
        go.text = if (quiet) "Connecting…" else "Looking for the server…"
        note.text = ""
        // If the server address changes, the saved logins go with it.
        val oldServer = Install.server
        lifecycleScope.launch {
            // Install.choose runs on the IO dispatcher, and its true or false result decides which
            // branch runs below.
            val found = withContext(Dispatchers.IO) {
                Install.choose(this@ServerActivity, typed)
            }
            // Cleared before the isFinishing check, so the flag is reset even when the screen is
            // closing.
            busy = false
            if (isFinishing) return@launch
            go.text = "Continue"
            if (!found) {
                // After a quiet attempt the fields are shown again.
                if (quiet) {
                    // A failed quiet attempt brings the hidden views back, so the next attempt
                    // counts as a typed one.
                    asking.forEach { it.visibility = View.VISIBLE }
                    field.requestFocus()
                    note.text = "The server did not answer. Check the internet connection of this device and press Continue. If it stays like this, ask your provider for the address."
                } else {
                    note.text = "No server answered at this address. Check the spelling, or ask your provider for the address."
                }
                return@launch
            }
            // Logins are wiped only when an earlier server existed and choose left a different
            // one; a first setup keeps them.
            if (oldServer.isNotEmpty() && oldServer != Install.server) forgetLogins()
            startActivity(Intent(this@ServerActivity, LoginActivity::class.java))
            finish()
        }
    }

    /** Address from xcplayer://server/host[:port] or its "s" query parameter; null for anything else. */
    private fun linked(): String? {
        val link = intent?.data ?: return null
        if (link.scheme != "xcplayer" || link.host != "server") return null
        val address = link.path.orEmpty().trim('/').ifEmpty { link.getQueryParameter("s").orEmpty() }.trim()
        // Letters, numbers, dots and a port: a host, nothing else.
        if (!Regex("^[A-Za-z0-9.-]+(:[0-9]{1,5})?$").matches(address) || address.length > 253) return null
        return address
    }

    private fun forgetLogins() {
        // Clears the preferences, every saved account by username, and the xc_account preferences
        // file.
        PreferenceManager(this).clear()
        SavedAccounts.list(this)
            .forEach { SavedAccounts.remove(this, it.username) }
        getSharedPreferences("xc_account", MODE_PRIVATE).edit().clear().apply()
    }

}
