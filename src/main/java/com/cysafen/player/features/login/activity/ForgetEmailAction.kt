package com.cysafen.player.features.login.activity

import com.cysafen.player.features.login.email.EmailKey

// "Forget this email" on the email sign-in screen — wipes the remembered email locally
// and returns to the normal sign-in state.
internal class ForgetEmailAction(private val activity: LoginActivity) : () -> Unit {
    override fun invoke() {
        EmailKey.forget(activity)
        // Both restore flags are reset after the stored email is dropped and before showFooter()
        // runs.
        activity.restoreFound = false
        activity.restoreByEmail = false
        // Drop back to the default footer state.
        activity.showFooter()
        activity.binding.loginEmailField.requestFocus()
        activity.say(activity.t("forget_done"))
    }
}
