/*
 * Runs the login screen: onCreate wires the views and the EmailSignIn helper, and every route
 * (typed username and password, the welcome-back card, a saved account, the phone panel, or a line
 * picked by the email code flow) ends in login(). login() asks LoginRepository, and on a valid
 * reply stores the credentials and user info, remembers the account, schedules the expiry
 * reminder, syncs settings and opens the dashboard. The fields mode, sign.step, sign.trial and
 * restoreFound together decide what is visible, so showFooter() has to be called again after any
 * of them changes. The busy flag keeps a second login from starting and makes Back do nothing
 * while one runs.
 */
package com.cysafen.player.features.login.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.R
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.repository.FavoritesRepository
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.TvCodePanel
import com.cysafen.player.core.ui.BrandLogo
import com.cysafen.player.databinding.ActivityLoginBinding
import com.cysafen.player.features.account.ExpiryReminder
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.live.repository.CategorySettingsRepository
import com.cysafen.player.features.login.LoginDialogs
import com.cysafen.player.features.login.LoginSheet
import com.cysafen.player.features.login.LoginStrings
import com.cysafen.player.features.login.SavedAccounts
import com.cysafen.player.features.login.email.EmailKey
import com.cysafen.player.features.login.email.EmailSignIn
import com.cysafen.player.features.login.repository.LoginRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The login screen: email with a one-time code (or a trial signup), username and password, a
 * remembered account ("welcome back"), saved accounts and login from the phone. After a login the
 * user's cloud settings are synced and Home opens.
 */
class LoginActivity : BaseActivity() {

    /**
     * Set only in onCreate after the gate and server checks, so if onCreate returns early it stays
     * uninitialized and no method that reads it may run.
     */
    lateinit var binding: ActivityLoginBinding
    /** A remembered account can log in without typing ("welcome back" card). */
    var restoreFound = false
    /** The remembered account came from an email login (its key is on file). */
    var restoreByEmail = false
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private lateinit var sign: EmailSignIn
    /** "email" (email form) or "other" (username and password). */
    private var mode = "email"
    /**
     * Filled by findRestore from the chosen saved account and sent by restore(); both stay empty
     * when no card is shown.
     */
    private var restoreUser = ""
    private var restorePass = ""
    /**
     * Set by login() and cleared only on failure; on success the activity finishes, so it stays
     * true until then.
     */
    private var busy = false
    /**
     * Trial offer read by newHint(); null until the background fetch returns, and still null if
     * the fetch gives nothing.
     */
    private var offer: JSONObject? = null
    /**
     * Kept so the phone panel's callback can close the sheet before the login starts.
     */
    private var phoneSheet: LoginSheet? = null

    fun t(key: String): String = LoginStrings.t(key)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view is inflated, which leaves binding unset.
        if (blockedByGate) return
        // Without a server there is nothing to log in to.
        if (Install.server.isEmpty()) { startActivity(Intent(this, ServerActivity::class.java)); finish(); return }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val b = binding

        // Gives the hero view its full-size, centre-cropped image views before the first image is
        // set.
        b.loginHero.setFactory {
            ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            }
        }
        // One of the three pictures is picked at random each time the screen is created.
        b.loginHero.setImageResource(listOf(R.drawable.login_baseball, R.drawable.login_basketball, R.drawable.login_quarterback).random())
        BrandLogo.show(b.imgLogo)

        b.tilUsername.hint = t("username")
        b.tilPassword.hint = t("password")
        b.chkRemember.text = t("remember")
        b.btnLogin.text = t("sign_in")
        b.loginMoreButton.text = t("more")
        b.loginSavedText.text = t("saved")
        b.loginEmailOther.text = t("phone")
        b.loginBackButton.text = t("back_email")
        b.loginHelpButton.text = t("help")
        b.loginRestoreHead.text = t("welcome_back")
        b.loginRestoreOr.text = t("restore_or")
        b.loginRestoreForget.text = t("restore_forget")
        b.loginServer.text = Install.serverName
        b.loginPrivacy.text = "Privacy policy"
        b.loginVpnToggle.visibility = View.GONE
        b.loginProviderHint.visibility = View.GONE
        b.loginLoadingLayout.visibility = View.GONE
        b.loginEmailNote.visibility = View.GONE

        // Messages go to note(), a step change refreshes the footer, and a picked line logs in
        // with remember on; EmailSignIn's own init uses emailStep(notify = false), so building it
        // does not call showFooter before findRestore runs.
        sign = EmailSignIn(this, lifecycleScope,
            EmailSignIn.Inline(b.loginEmailField, b.loginEmailGo, b.loginEmailAgain),
            onSay = { s, kind -> note(s, kind) },
            onStep = { showFooter() },
            onLine = { u, p -> login(u, p, remember = true) })

        b.btnLogin.setOnClickListener { loginTyped() }
        b.edtPassword.setOnEditorActionListener { _, _, _ -> loginTyped(); true }
        b.loginMoreButton.setOnClickListener { mode = "other"; showFooter(); b.edtUsername.requestFocus() }
        b.loginBackButton.setOnClickListener { mode = "email"; showFooter(); b.loginEmailField.requestFocus() }
        b.loginSavedButton.setOnClickListener { savedAccounts() }
        b.loginEmailOther.setOnClickListener { phone() }
        b.loginHelpButton.setOnClickListener { providerSheet() }
        // Flips trial mode; sign.back() returns to the email step and calls onStep, which redraws
        // the footer, and newHint() updates the hint text.
        b.loginStartButton.setOnClickListener { sign.trial = !sign.trial; sign.back(); newHint() }
        b.loginRestoreRow.setOnClickListener { restore() }
        b.loginRestorePress.setOnClickListener { restore() }
        b.loginRestoreForget.setOnClickListener { forget() }
        b.loginPrivacy.setOnClickListener { openPrivacyPolicy() }
        b.loginServer.setOnClickListener { startActivity(Intent(this, ServerActivity::class.java)); finish() }

        // Must run before showFooter(), which reads restoreFound to decide whether the card is
        // shown.
        findRestore()
        showFooter()
        if (Install.billing) {
            newHint()
            // The hint is first shown without an offer; the offer is fetched on the IO dispatcher
            // and the hint is redrawn once it arrives.
            lifecycleScope.launch { offer = withContext(Dispatchers.IO) { fetchTrialOffer() }; newHint() }
        } else {
            b.loginStartButton.visibility = View.GONE
            b.loginNewHint.visibility = View.GONE
        }
        if (restoreFound) b.loginRestoreRow.requestFocus() else b.loginEmailField.requestFocus()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    // Back is swallowed while a login runs; otherwise the code step, the other
                    // form and trial mode are each undone in that order before the screen closes.
                    busy -> {}
                    sign.step == "code" -> sign.back()
                    mode == "other" -> { mode = "email"; showFooter(); binding.loginEmailField.requestFocus() }
                    sign.trial -> { sign.trial = false; sign.back(); newHint() }
                    else -> finish()
                }
            }
        })
    }

    /** Shows the parts of the screen that fit the current mode and step. */
    fun showFooter() {
        val b = binding
        val other = mode == "other"
        // The code step only counts on the email form, so in "other" mode a leftover step of
        // "code" still shows the username form.
        val code = !other && sign.step == "code"
        b.loginMain.visibility = vis(!other)
        b.loginOther.visibility = vis(other)
        // The welcome-back card appears only on the plain email step: never in other mode, the
        // code step or trial mode.
        b.loginRestore.visibility = vis(restoreFound && !other && !code && !sign.trial)
        b.loginFooterMain.visibility = vis(!other && !code)
        b.loginFooterOther.visibility = vis(other)
        b.loginFooterCode.visibility = vis(code)
        // Title choice: trial wins over other mode, which wins over the plain welcome.
        b.tvWelcome.text = t(when { sign.trial -> "trial_title"; other -> "head_other"; else -> "welcome" })
        b.loginEmailHelper.text = t(when { code -> "email_helper_code"; sign.trial -> "trial_helper"; else -> "email_helper" })
        b.loginStartButton.text = t(if (sign.trial) "trial_back" else "start")
    }

    /** A message under the email form. */
    fun say(text: String) = note(text, 1)

    /**
     * kind 2 gets the error background, any other kind the normal one; blank text hides the note.
     */
    private fun note(text: String, kind: Int) {
        val n = binding.loginEmailNote
        n.text = text
        n.visibility = vis(text.isNotBlank())
        n.setBackgroundResource(if (kind == 2) R.drawable.bg_login_notice_err else R.drawable.bg_login_notice_ok)
    }

    private fun vis(show: Boolean) = if (show) View.VISIBLE else View.GONE

    /**
     * With an offer such as days 7 and a non-blank price, the hint is the price format filled with
     * 7 and that price; days of 0 or a blank price fall back to the plain hint.
     */
    private fun newHint() {
        val o = offer
        binding.loginNewHint.text = when {
            sign.trial -> t("new_hint_back")
            o != null && o.optInt("days") > 0 && o.optString("price").isNotBlank() ->
                String.format(t("new_hint_price"), o.optInt("days"), o.optString("price"))
            else -> t("new_hint")
        }
    }

    /** The last account that can log in again without typing: the email login's line first. */
    private fun findRestore() {
        // Only accounts with a kept password qualify; when an email key exists, the account whose
        // username matches the stored line ignoring case (say "Abc" against "abc") is taken,
        // otherwise the first kept account.
        val email = EmailKey.saved(this)
        val line = getSharedPreferences("xc_account", MODE_PRIVATE).getString("line", "") ?: ""
        val kept = SavedAccounts.list(this).filter { it.password.isNotBlank() }
        val byEmail = if (email.isNotEmpty()) kept.firstOrNull { it.username.equals(line, true) } else null
        val acc = byEmail ?: kept.firstOrNull()
        restoreFound = acc != null
        restoreByEmail = byEmail != null
        if (acc == null) return
        restoreUser = acc.username
        restorePass = acc.password
        // The card names the email address for an email login and the username otherwise.
        binding.loginRestoreText.text = String.format(t("restore_text"), if (restoreByEmail) email else acc.username)
        binding.loginRestorePress.text = String.format(t("restore_button"), t("restore_press"))
    }

    private fun restore() {
        // Replaces the default failure handler: with no network the card stays, otherwise the
        // account is removed and the card hidden.
        login(restoreUser, restorePass, remember = true, busyText = t("restore_busy")) { offline ->
            if (offline) { note(t("no_net"), 2); return@login }
            // The line no longer logs in: drop the card.
            SavedAccounts.remove(this, restoreUser)
            restoreFound = false
            restoreByEmail = false
            showFooter()
            binding.loginEmailField.requestFocus()
            note(t("restore_gone"), 2)
        }
    }

    private fun forget() {
        // The confirmation names the email address or the username, the same way the card does.
        val who = if (restoreByEmail) EmailKey.saved(this) else restoreUser
        showConfirmDialog(t("forget_title"), String.format(t("forget_text"), who), t("forget_yes"), "Cancel") {
            // On confirm the saved account is removed and ForgetEmailAction is then run with this
            // activity.
            SavedAccounts.remove(this, restoreUser)
            ForgetEmailAction(this).invoke()
        }
    }

    private fun loginTyped() {
        val b = binding
        // The username is trimmed and the password is not; the password error is shown only once a
        // username is present, so an empty form flags just the username.
        val u = b.edtUsername.text?.toString()?.trim().orEmpty()
        val p = b.edtPassword.text?.toString().orEmpty()
        b.tilUsername.error = if (u.isEmpty()) t("enter_username") else null
        b.tilPassword.error = if (u.isNotEmpty() && p.isEmpty()) t("enter_password") else null
        if (u.isEmpty() || p.isEmpty()) return
        login(u, p, b.chkRemember.isChecked)
    }

    private fun savedAccounts() {
        // An account without a kept password switches to the username form, filled in, instead of
        // logging in.
        LoginDialogs.savedAccounts(this) { a ->
            if (a.password.isBlank()) {
                // No password kept: fill the username and ask for the password.
                mode = "other"; showFooter()
                binding.edtUsername.setText(a.username)
                binding.edtPassword.setText("")
                binding.edtPassword.requestFocus()
            } else login(a.username, a.password, remember = true)
        }
    }

    private fun phone() {
        // The panel's callback closes the sheet and logs in with remember on; the panel starts
        // only after the sheet is shown.
        val panel = TvCodePanel(lifecycleScope) { u, p -> phoneSheet?.dismiss(); login(u, p, remember = true) }
        phoneSheet = LoginDialogs.phone(this, panel)
        panel.start()
    }

    private fun providerSheet() {
        lifecycleScope.launch {
            // Uses the typed username, which may be empty; a null reply is shown as a network
            // note.
            val p = provider(binding.edtUsername.text?.toString()?.trim().orEmpty())
            if (p != null) LoginDialogs.provider(this@LoginActivity, p) else note(t("no_net"), 2)
        }
    }

    /**
     * Null when the call fails or the reply has ok false; a reply without ok counts as true.
     */
    private suspend fun provider(username: String): JSONObject? =
        withContext(Dispatchers.IO) { publicCall("provider", "username" to username) }
            ?.takeIf { it.optBoolean("ok", true) }

    private fun fail(text: String) {
        // In other mode the error sits on the password field, otherwise in the email note.
        if (mode == "other") binding.tilPassword.error = text else note(text, 2)
    }

    /**
     * Logs in on the panel; on success stores the login, syncs the user's cloud settings and opens
     * Home. [onFail] gets whether the server could not be reached.
     */
    private fun login(
        u: String, p: String, remember: Boolean, busyText: String = t("signing_in"),
        onFail: (offline: Boolean) -> Unit = { offline ->
            if (offline) fail(t("no_net")) else { fail(t("invalid")); providerHint(u) }
        },
    ) {
        // A second call while one runs is dropped, not queued.
        if (busy) return
        busy = true
        val b = binding
        b.loginProviderHint.visibility = View.GONE
        b.tilPassword.error = null
        b.txtLoading.text = busyText
        b.loginLoadingLayout.visibility = View.VISIBLE
        lifecycleScope.launch {
            val server = Install.server
            // An exception gives a null response, which onFail treats as offline; an HTTP error or
            // auth other than 1 counts as invalid credentials.
            val r = runCatching { LoginRepository().login(server, u, p) }.getOrNull()
            val info = r?.body()?.user_info?.takeIf { r.isSuccessful && it.auth == 1 }
            if (info == null) {
                busy = false
                b.loginLoadingLayout.visibility = View.GONE
                onFail(r == null)
                return@launch
            }
            val prefs = PreferenceManager(this@LoginActivity)
            prefs.saveCredentials(server, u, p)
            // Number fields that do not parse become 0, for example an exp_date of "abc" is stored
            // as 0L; only an is_trial of "1" marks a trial.
            prefs.saveUserInfo(u, info.status, info.exp_date?.toLongOrNull() ?: 0L,
                info.active_cons?.toIntOrNull() ?: 0, info.max_connections?.toIntOrNull() ?: 0,
                info.is_trial == "1")
            // The password is kept only when remember is true; typed logins pass the checkbox
            // state.
            SavedAccounts.remember(this@LoginActivity, u, p, keepPassword = remember)
            EmailKey.signedIn(this@LoginActivity, u)
            ExpiryReminder.schedule(this@LoginActivity)
            // A failing sync is swallowed so Home still opens.
            runCatching {
                syncOnLogin(FavoritesRepository(DatabaseProvider.get(this@LoginActivity).favoritesDao()), u,
                    CategorySettingsRepository())
            }
            startActivity(Intent(this@LoginActivity, DashboardActivity::class.java))
            finish()
        }
    }

    /** After a failed login: the provider's contact line, when the server names one. */
    private fun providerHint(u: String) {
        // Shows the hint only when the provider call succeeds; the name falls back to
        // Install.support when blank, and tapping the hint opens the provider dialog.
        lifecycleScope.launch {
            val p = provider(u) ?: return@launch
            val name = p.optString("name").ifBlank { Install.support }
            binding.loginProviderHint.text = String.format(t("provider_hint"), name)
            binding.loginProviderHint.visibility = View.VISIBLE
            binding.loginProviderHint.setOnClickListener { LoginDialogs.provider(this@LoginActivity, p) }
        }
    }
}
