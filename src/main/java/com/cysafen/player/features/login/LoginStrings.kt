/*
 * Maps fixed keys to English texts and resolves them through t. On each call, t fills the {name}
 * and {tv} placeholders from Install. Texts containing %s or %d come back with those specifiers
 * intact, and the caller formats them afterwards. Because a missing key returns itself, a mistyped
 * key shows up on screen as its raw name rather than failing.
 */
package com.cysafen.player.features.login

import com.cysafen.player.core.install.Install

/**
 * English strings for the login screen. Unknown keys are returned unchanged.
 */
object LoginStrings {

    /**
     * Values can hold {name} or {tv}, which t fills in, and %s or %d, which are left for the
     * caller. For example, formatting t("days_ago") with 3 gives "3 days ago". "restore_button" is
     * only "%s", so its whole label comes from the argument.
     */
    private val TEXTS: Map<String, String> = mapOf(
        // ── remembered-device card ("welcome back" on a TV that logged in before) ──
        "welcome_back" to "WELCOME BACK",
        "restore_text" to "This TV was logged in as %s. Select to log in again.",
        "restore_button" to "%s",
        "restore_busy" to "Logging in…",
        "restore_gone" to "That login is no longer available. Please log in with your email or username.",

        "phone_title" to "Log in from your phone",
        "phone_text" to "Scan this QR code with your phone's camera and log in on the page that opens - this TV logs in by itself.",
        "phone_code" to "Or open {tv} on your phone and type this code:",
        "phone_wait" to "Waiting for your phone…",

        "saved_title" to "Saved accounts",
        "saved_text" to "Accounts that logged in on this TV before. Choose one to log in again.",
        "saved_none" to "No saved accounts yet.",
        "saved_remove" to "Remove",
        "saved_last" to "last used %s",
        "today" to "today",
        "days_ago" to "%d days ago",

        "provider_title" to "Contact your provider",
        "provider_text" to "Your subscription comes from %s. They can check your username and password and log in this TV for you.",
        "provider_email" to "Email",
        "provider_hours" to "Hours",
        "provider_hint" to "Login failed. Your provider %s can help - press for contact details.",

        "close" to "Close",
        "back" to "Back to log in",
        "ok" to "OK",
        "no_net" to "No connection. Check your internet and try again.",

        // ── entry ──────────────────────────────────────────────────────────
        "welcome" to "Welcome to {name}",
        "subtitle" to "Choose how you want to log in.",

        "head_email" to "Log in with your email",
        "head_other" to "Log in with your username",
        "email_helper" to "We'll email you a 6-digit login code.",
        "email_helper_back" to "Press Continue to log in again. No code needed.",
        "email_helper_code" to "Enter the code below. You'll be logged in automatically.",

        // ── trial ──────────────────────────────────────────────────────────
        "start" to "Order Trial",
        "trial_back" to "Back to log in",
        "trial_title" to "Start your trial",
        "new_hint_price" to "New to {name}? Try everything for %d days for %s.",
        "trial_helper" to "Enter your email to start your trial. We'll email you a 6-digit code.",
        "new_hint_back" to "Already have an account? Go back to log in.",

        "username" to "Username",
        "password" to "Password",
        "remember" to "Remember me",
        "sign_in" to "Log in",
        "signing_in" to "Logging in…",
        "email_button" to "Log in with your Email",
        "phone" to "Log in using your phone",
        "saved" to "Saved accounts",
        "help" to "Get help",
        "code_head" to "Log in with your phone",
        "code_label" to "LOGIN CODE",
        "code_note" to "No camera? Share this code with support.",
        "code_text" to "Scan the QR code with your phone camera and follow the steps to log in.",

        "subtitle_code" to "Check your email for your 6-digit code.",
        "subtitle_other" to "Enter the username and password provided with your subscription.",
        "back_short" to "Use email instead",
        "restore_press" to "Continue",
        "restore_or" to "or log in with another email",
        "restore_forget" to "Not you? Remove",
        "forget_title" to "Remove this account from this TV?",
        "forget_text" to "%s will no longer be offered on this TV. To log in with it again you enter the email and a new 6-digit code.",
        "forget_yes" to "Remove",
        "forget_done" to "The account was removed from this TV.",
        "new_hint" to "New to {name}? Start with a trial.",
        "more" to "Other login options",
        "back_email" to "Log in with email instead",
        "keypad_numbers" to "Number keypad for the username",
        "keypad_letters" to "Letters keypad for the username",
        "enter_username" to "Enter your username",
        "enter_password" to "Enter your password",
        "invalid" to "Incorrect username or password.",
    )

    /** Look up a key. {name} is replaced with the install's name and {tv}
     *  with its TV page name. */
    fun t(key: String): String {
        // A missing key is returned as is: t("missing") yields "missing".
        val text = TEXTS[key] ?: return key
        // A text without a brace has no placeholder and is returned as stored, without reading
        // Install. Otherwise {name} is replaced next. For a name like "A%B", "new_hint_price" gets
        // "A%%B", which later formatting prints as "A%B". "welcome" has no specifier, so it gets
        // "A%B" unchanged.
        if (!text.contains('{')) return text
        // Texts with %d or %s are formatted later, so a % in the name is escaped.
        var out = text.replace("{name}", if (text.contains("%d") || text.contains("%s"))
            Install.name.replace("%", "%%") else Install.name)
        // {tv} is inserted without escaping. Among the texts above, it appears only in
        // "phone_code", which has no format specifier.
        out = out.replace("{tv}", Install.tvPageName)
        // replace swaps every occurrence of each placeholder. Any other braces are left untouched.
        return out
    }
}
