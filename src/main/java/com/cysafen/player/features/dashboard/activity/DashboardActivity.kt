package com.cysafen.player.features.dashboard.activity

import android.os.Bundle
import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.ui.TopBarFocus
import com.cysafen.player.features.dashboard.home.HomeScreen
import kotlinx.coroutines.launch

/** Home: hosts [HomeScreen]. With no channels stored yet it starts the full update first and reloads once it has ended. */
class DashboardActivity : BaseActivity() {

    override val fadesAsTab = true

    private lateinit var home: HomeScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        home = HomeScreen(this)
        setContentView(setupGlobalRightDrawer(home.root, home.header.menu))
        home.load()
        lifecycleScope.launch {
            // The update panel closing: load what it stored.
            if (DatabaseProvider.get(this@DashboardActivity).channelDao().countAll() == 0)
                runFullUpdate().setOnDismissListener { home.load() }
        }
    }

    override fun onRestart() {
        super.onRestart()
        home.refreshTop()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (::home.isInitialized && TopBarFocus.up(this, home.hereTab, event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        if (::home.isInitialized) home.destroy()
        super.onDestroy()
    }
}
