package com.cysafen.player.core.base

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.R
import com.cysafen.player.core.audio.AutoVolume
import com.cysafen.player.core.compat.UnsupportedDeviceGate
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.HelpSession
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.core.sync.SyncResult
import com.cysafen.player.core.ui.EdgeStop
import com.cysafen.player.core.ui.TabNav
import com.cysafen.player.core.ui.UpdatePanel
import com.cysafen.player.databinding.ActivityUnsupportedDeviceBinding
import com.cysafen.player.databinding.DialogChoiceBinding
import com.cysafen.player.databinding.DialogConfirmBinding
import com.cysafen.player.databinding.DialogInfoBinding
import com.cysafen.player.databinding.DialogProgressBinding
import com.cysafen.player.databinding.ItemDialogChoiceBinding
import com.cysafen.player.features.account.AccountManage
import com.cysafen.player.features.catchup.CatchupActivity
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.discover.TrendingActivity
import com.cysafen.player.features.search.SearchOverlay
import com.cysafen.player.features.settings.activity.SettingsActivity
import com.cysafen.player.features.splash.activity.SplashActivity
import com.cysafen.player.features.sports.SportsActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Make a dialog window immersive (hide the status/navigation bars) and install
 * [AppFont] on it.
 */
fun <T : Dialog> T.xcImmersive(): T {
    // A dialog without a window is returned unchanged.
    window?.let {
        val ctrl = WindowInsetsControllerCompat(it, it.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping shows the bars only temporarily.
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        AppFont.install(it)
    }
    // Returns the dialog itself for chaining.
    return this
}

/** A dialog holding [content], with the app's dialog window look. */
internal fun xcDialog(act: Activity, content: View, cancelable: Boolean = true): Dialog =
    Dialog(act).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(content)
        setCancelable(cancelable)
        window?.setBackgroundDrawableResource(R.drawable.bg_dialog_window)
    }.xcImmersive()

/** The confirm dialog (dialog_confirm): [yes] runs [onYes], [no] or BACK just closes it. */
internal fun confirmDialog(act: Activity, title: String, message: String, yes: String, no: String,
                           onYes: () -> Unit): Dialog {
    val b = DialogConfirmBinding.inflate(LayoutInflater.from(act))
    val dlg = xcDialog(act, b.root)
    b.dialogTitle.text = title
    b.dialogMessage.text = message
    b.dialogPositive.text = yes
    b.dialogNegative.text = no
    b.dialogPositive.setOnClickListener { dlg.dismiss(); onYes() }
    b.dialogNegative.setOnClickListener { dlg.dismiss() }
    dlg.show()
    // The safe answer has focus first, so a stray OK press never confirms.
    b.dialogNegative.requestFocus()
    return dlg
}

/**
 * Base of every screen: UI scale, immersive mode, remote keys, the help banner, the global right
 * drawer, the loader and the shared dialogs.
 */
open class BaseActivity : AppCompatActivity() {

    /** Tab screens leave with [TabNav]'s fade instead of the default transition. */
    open val fadesAsTab: Boolean = false

    /** True when this device is unsupported: the screen shows the notice and nothing else. */
    var blockedByGate: Boolean = false
        private set

    private var loader: Dialog? = null
    private var loaderBinding: DialogProgressBinding? = null
    /** The view that opened the right drawer; focus returns there when it closes. */
    private var drawerAnchor: View? = null
    /** A held BACK was seen while help is open; its release asks to stop help. */
    private var backHeld = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(UiScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.immersive(this)
        // Players shown on this screen follow the Auto Volume setting.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener { AutoVolume.scan(window.decorView) }
        if (fadesAsTab) {
            // Added first, so the screen's own BACK handlers and the drawer's take precedence.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = TabNav.close(this@BaseActivity)
            })
        }
        if (UnsupportedDeviceGate.isUnsupported()) {
            blockedByGate = true
            showUnsupported()
        }
    }

    /** The unsupported-device notice in place of the screen. */
    private fun showUnsupported() {
        val b = ActivityUnsupportedDeviceBinding.inflate(layoutInflater)
        b.unsupportedChip.text = "Device not supported"
        b.unsupportedDetail.text = UnsupportedDeviceGate.detail()
        b.unsupportedExit.setOnClickListener { finishAffinity() }
        setContentView(b.root)
        b.unsupportedExit.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        HelpSession.attach(this)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (helpBack(event)) return true
        if (!blockedByGate && RemoteKeys.handle(this, event)) return true
        if (EdgeStop.handle(currentFocus, event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Holding BACK while help waits or runs asks to stop it (the banner says so). The question
     * comes on release, so the release cannot dismiss it again.
     */
    private fun helpBack(e: KeyEvent): Boolean {
        if (e.keyCode != KeyEvent.KEYCODE_BACK) return false
        val open = HelpSession.state == "waiting" || HelpSession.state == "live"
        if (e.action == KeyEvent.ACTION_DOWN) {
            if (e.repeatCount > 0 && open) backHeld = true
            return backHeld
        }
        if (e.action == KeyEvent.ACTION_UP && backHeld) {
            backHeld = false
            if (open) HelpSession.askStop(this)
            return true
        }
        return false
    }

    // ── global right drawer ──────────────────────────────────────────────────

    /**
     * Wraps [content] in a DrawerLayout with the global menu on the right; [menuButton] opens it.
     * Returns the view to pass to setContentView.
     */
    fun setupGlobalRightDrawer(content: View, menuButton: View): View {
        val d = resources.displayMetrics.density
        val drawer = DrawerLayout(this).apply { id = R.id.drawerLayout }
        (content.parent as? ViewGroup)?.removeView(content)
        drawer.addView(content, DrawerLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val items = ContextCompat.getColorStateList(this, R.color.drawer_item_text)
        val nav = NavigationView(this).apply {
            id = R.id.rightNav
            inflateMenu(R.menu.menu_live_right_drawer)
            setBackgroundColor(ContextCompat.getColor(context, R.color.drawer_bg))
            itemTextColor = items
            itemIconTintList = items
            setItemBackgroundResource(R.drawable.bg_drawer_item)
        }
        val onItem = GlobalMenuActionHandler(this)
        nav.setNavigationItemSelectedListener { item ->
            closeRightDrawer(drawer)
            onItem(item.itemId)
        }
        drawer.addView(nav, DrawerLayout.LayoutParams((300 * d).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.END))
        drawer.addDrawerListener(DrawerOpenListener(nav, this))
        onBackPressedDispatcher.addCallback(this, DrawerBackHandler(drawer, this))
        drawerAnchor = menuButton
        menuButton.setOnClickListener { drawer.openDrawer(GravityCompat.END) }
        return drawer
    }

    fun closeRightDrawer(drawer: DrawerLayout) {
        drawer.closeDrawer(GravityCompat.END)
        drawerAnchor?.requestFocus()
    }

    /** Focuses the first focusable view under [root], depth first; false when there is none. */
    fun focusFirstFocusableDescendant(root: ViewGroup): Boolean {
        for (i in 0 until root.childCount) {
            val c = root.getChildAt(i)
            if (c.visibility != View.VISIBLE) continue
            if (c is ViewGroup && focusFirstFocusableDescendant(c)) return true
            if (c.isFocusable && c.requestFocus()) return true
        }
        return false
    }

    /** Runs the drawer item [id]; false for an id this menu does not have. */
    fun handleGlobalMenuAction(id: Int): Boolean {
        when (id) {
            R.id.action_home -> if (this !is DashboardActivity) startActivity(
                Intent(this, DashboardActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            R.id.action_catchup -> openTab(CatchupActivity::class.java)
            R.id.action_events -> openTab(SportsActivity::class.java)
            R.id.action_trending -> open(TrendingActivity::class.java)
            R.id.action_settings -> open(SettingsActivity::class.java)
            R.id.action_master_search -> SearchOverlay.show(this)
            R.id.action_manage_subscription -> AccountManage.open(this)
            R.id.action_help -> HelpSession.request(this)
            R.id.action_refresh_all -> refreshAll()
            R.id.action_refresh_guide -> refreshGuide()
            R.id.action_logout -> {
                PreferenceManager(this).clear()
                startActivity(Intent(this, SplashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            R.id.action_exit_app -> finishAffinity()
            else -> return false
        }
        return true
    }

    private fun open(cls: Class<*>) {
        if (!cls.isInstance(this)) startActivity(Intent(this, cls))
    }

    /** A top-level tab: another tab page is replaced, Home stays underneath. */
    private fun openTab(cls: Class<*>) {
        if (!cls.isInstance(this)) TabNav.go(this, Intent(this, cls), fadesAsTab && this !is DashboardActivity)
    }

    /** Categories, then all channels, with the progress in the loader; the screen reloads after. */
    private fun refreshAll() {
        showLoader("Refreshing categories & channels…")
        val cb = RefreshAllCatalogDataCallback(
            { hideLoader(); recreate() },
            { msg -> hideLoader(); showInfoDialog("Refresh failed", msg) },
            this)
        lifecycleScope.launch {
            val sync = SyncManager(this@BaseActivity)
            var r = sync.syncLiveCategories()
            if (r is SyncResult.Success) r = sync.syncLiveChannelsAll(cb::onProgress)
            when (r) {
                is SyncResult.Success -> cb.onSuccess()
                is SyncResult.Error -> cb.onError(r.message)
            }
        }
    }

    /** Channels, then the full TV guide, with the progress in the loader. */
    private fun refreshGuide() {
        showLoader("Refreshing channel data…")
        lifecycleScope.launch {
            val sync = SyncManager(this@BaseActivity)
            var r = sync.syncLiveChannelsAll(TvGuideChannelsProgress(this@BaseActivity))
            if (r is SyncResult.Success) r = sync.syncFullEpg(
                TvGuideDownloadProgress(this@BaseActivity, "Downloading TV Guide…"),
                TvGuideSavingProgress(this@BaseActivity))
            hideLoader()
            when (r) {
                is SyncResult.Success -> {
                    Toast.makeText(this@BaseActivity, "TV Guide updated", Toast.LENGTH_SHORT).show()
                    recreate()
                }
                is SyncResult.Error -> showInfoDialog("Refresh failed", "Failed to update: ${r.message}")
            }
        }
    }

    /**
     * The full update (channels, guide download, guide saving) in an [UpdatePanel]; Home runs it
     * when the database has no channels. Gives the panel, which closes once the update has ended.
     */
    fun runFullUpdate(): UpdatePanel {
        val panel = UpdatePanel(this)
        panel.show()
        val fail = SyncErrorHandler(panel)
        lifecycleScope.launch {
            val sync = SyncManager(this@BaseActivity)
            var r = sync.syncLiveCategories()
            if (r is SyncResult.Success) r = sync.syncLiveChannelsAll(UpdateChannelProgress(this@BaseActivity, panel))
            if (r is SyncResult.Error) { fail(r.message); return@launch }
            r = sync.syncFullEpg(UpdateEpgProgress(this@BaseActivity, panel),
                UpdateEpgSavedProgress(this@BaseActivity, Ref.BooleanRef(), panel))
            if (r is SyncResult.Error) { fail(r.message); return@launch }
            panel.complete(1, "Downloaded")
            panel.complete(2, "Saved")
            reportChannelCount(this@BaseActivity, panel)
        }
        return panel
    }

    // ── loader and dialogs ───────────────────────────────────────────────────

    /** Shows the loader (dialog_progress) or replaces its text. Safe from any thread. */
    fun showLoader(text: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread { showLoader(text) }; return }
        if (isFinishing) return
        val b = loaderBinding ?: DialogProgressBinding.inflate(layoutInflater).also { loaderBinding = it }
        b.dialogTitle.text = "Please wait"
        b.dialogMessage.text = text
        if (loader == null) loader = xcDialog(this, b.root, cancelable = false)
        loader?.takeIf { !it.isShowing }?.show()
    }

    fun hideLoader() {
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread { hideLoader() }; return }
        runCatching { loader?.dismiss() }
        loader = null
        loaderBinding = null
    }

    /** A list of [options] (dialog_choice); [selected] is ticked and focused. */
    fun showChoiceDialog(title: String, options: List<String>, selected: Int, onPick: (Int) -> Unit) {
        val b = DialogChoiceBinding.inflate(layoutInflater)
        val dlg = xcDialog(this, b.root)
        b.dialogTitle.text = title
        var focus: View? = null
        options.forEachIndexed { i, label ->
            val row = ItemDialogChoiceBinding.inflate(layoutInflater, b.choiceContainer, false)
            row.choiceLabel.text = label
            if (row.choiceCheck.text.isNullOrEmpty()) row.choiceCheck.text = "\u2713"
            row.choiceCheck.visibility = if (i == selected) View.VISIBLE else View.INVISIBLE
            row.choiceRow.isFocusable = true
            row.choiceRow.isClickable = true
            row.choiceRow.setOnClickListener { dlg.dismiss(); onPick(i) }
            b.choiceContainer.addView(row.root)
            if (i == selected || focus == null) focus = row.choiceRow
        }
        b.dialogNegative.text = "Cancel"
        b.dialogNegative.setOnClickListener { dlg.dismiss() }
        dlg.show()
        focus?.requestFocus()
    }

    /** A message with one OK button (dialog_info). */
    fun showInfoDialog(title: String, message: String) {
        if (isFinishing) return
        val b = DialogInfoBinding.inflate(layoutInflater)
        val dlg = xcDialog(this, b.root)
        b.dialogTitle.text = title
        b.dialogMessage.text = message
        b.dialogPositive.text = "OK"
        b.dialogPositive.setOnClickListener { dlg.dismiss() }
        dlg.show()
        b.dialogPositive.requestFocus()
    }

    fun showConfirmDialog(title: String, message: String, yes: String, no: String, onYes: () -> Unit) {
        if (!isFinishing) confirmDialog(this, title, message, yes, no, onYes)
    }

    /** Opens the privacy policy page; without a browser its address is shown instead. */
    fun openPrivacyPolicy() {
        val url = Install.site("privacy")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            showInfoDialog("Privacy policy", "Open this page on your phone or computer:\n$url")
        }
    }

    override fun onDestroy() {
        hideLoader()
        super.onDestroy()
    }
}
