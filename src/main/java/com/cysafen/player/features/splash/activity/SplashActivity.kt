package com.cysafen.player.features.splash.activity

import android.content.Intent
import android.os.Bundle
import com.cysafen.player.BuildConfig
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.ui.BrandLogo
import com.cysafen.player.databinding.ActivitySplashBinding
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.login.activity.LoginActivity
import com.cysafen.player.features.login.activity.ServerActivity

/** Launcher: shows the logo, then opens the server screen, the login screen or Home. */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (blockedByGate) return
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BrandLogo.show(binding.imgLogo)
        binding.tvVersion.text = "Version ${BuildConfig.VERSION_NAME}"

        // No server yet → ask for it; nobody logged in → log in; otherwise straight to Home.
        Install.init(this)
        val next = when {
            Install.server.isEmpty() -> ServerActivity::class.java
            !PreferenceManager(this).isLoggedIn() -> LoginActivity::class.java
            else -> DashboardActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }
}
