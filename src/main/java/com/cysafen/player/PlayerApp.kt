package com.cysafen.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.cysafen.player.core.audio.AutoVolume
import com.cysafen.player.core.compat.DeviceCompatibility
import com.cysafen.player.core.compat.UnsupportedDeviceGate
import com.cysafen.player.core.diagnostics.AppLogs
import com.cysafen.player.core.diagnostics.CrashReporter
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.RemoteAgent
import com.cysafen.player.core.sync.AutoCleanWorker
import com.cysafen.player.core.sync.AutoRefreshWorker
import com.cysafen.player.core.vpn.TunnelManager
import com.cysafen.player.features.discover.TeamAlerts
import com.cysafen.player.features.vpn.repository.VpnProvisioningRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerApp : Application(), Application.ActivityLifecycleCallbacks {

    // Computed lazily on first use.
    private val isLegacyTv: Boolean by lazy { DeviceCompatibility.isLegacyTv(this) }

    override fun onCreate() {
        super.onCreate()
        // Set before the device gate, so `app` is initialized even when onCreate returns early;
        // reading it before this throws.
        app = this

        // Stop early on unsupported devices.
        if (UnsupportedDeviceGate.isUnsupported()) return

        // Install tracking: initialise now and refresh in the background.
        Install.init(this)
        // Runs detached on the IO dispatcher; onCreate never waits for it, and nothing cancels it.
        CoroutineScope(Dispatchers.IO).launch { Install.refresh(this@PlayerApp) }

        // Re-assert background work on every launch.
        AutoRefreshWorker.schedule(this)
        AutoCleanWorker.schedule(this)
        // Favorite-team alerts.
        TeamAlerts.schedule(this)

        // Apply the persisted Auto Volume preference to the audio pipeline.
        AutoVolume.setEnabled(PreferenceManager(this).isAutoVolumeEnabled())

        // Track the current activity and start the remote agent.
        registerActivityLifecycleCallbacks(this)
        RemoteAgent.init(this)

        // Crash reporting, and save uncaught crashes to a local log file.
        CrashReporter.initialize(this, isLegacyTv)
        AppLogs.installCrashSaver(this)

        // Disable VPN when the app goes to the background UNLESS the
        // persistent-access opt-in is on.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                // A fresh instance on each stop reads the latest stored flags.
                val pm = PreferenceManager(this@PlayerApp)
                if (!pm.isVpnEnabled()) return
                if (pm.hasPersistentVpnAccess()) return
                // Cleared synchronously so the preference reads off even if teardown below fails.
                pm.setVpnEnabled(false)
                CoroutineScope(Dispatchers.IO).launch {
                    // Tear the tunnel down first, then release the provisioning.
                    // Both steps are best effort.
                    try {
                        // Each step has its own try, so a failed teardown still lets release run.
                        TunnelManager.bringDown(this@PlayerApp)
                    } catch (e: Exception) {
                    }
                    try {
                        VpnProvisioningRepository(pm).release()
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    override fun onActivityResumed(activity: Activity) { currentActivity = activity }
    override fun onActivityStarted(activity: Activity) { currentActivity = activity }
    /**
     * Only clears when the paused activity is the tracked one, so an activity that already started
     * or resumed elsewhere stays recorded.
     */
    override fun onActivityPaused(activity: Activity) { if (currentActivity == activity) currentActivity = null }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStopped(activity: Activity) {}

    companion object {
        lateinit var app: PlayerApp
            private set

        /**
         * Null between a pause and the next start or resume; holds a strong reference to the
         * activity.
         */
        var currentActivity: Activity? = null
    }
}
