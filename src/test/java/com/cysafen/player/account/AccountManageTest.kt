package com.cysafen.player.account

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.Stub
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.account.AccountManage
import com.cysafen.player.features.settings.activity.SettingsActivity
import com.cysafen.player.login.LoginTest.Companion.until
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Manage subscription, as the menu opens it, against the stand-in's account and billing. */
@RunWith(RobolectricTestRunner::class)
class AccountManageTest {

    @Test
    fun orderingFromTheShopListsTheNewInvoice() {
        val m = manage()
        click(m, "One screen")
        click(ShadowDialog.getLatestDialog(), "Order and pay", prefix = true)
        // The payment panel shows the new invoice; behind it the screen has reloaded and lists it.
        val number = until { texts(ShadowDialog.getLatestDialog()).firstOrNull { it.startsWith("Invoice INV-") } }
            .removePrefix("Invoice ").substringBefore(" ")
        until { m.window!!.decorView.findViewWithTag<View>("inv:$number") }
        assertFalse("One moment…" in texts(m))
    }

    @Test
    fun aRenamedPlanShowsItsNewName() {
        val m = manage()
        rename(m, "Standard plan", "Living room")
        rename(m, "Living room", "", shows = "Standard plan")   // no name: the plan's own title, as the stand-in was
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun manage(): Dialog {
        val app = RuntimeEnvironment.getApplication()
        Install.choose(app, Stub.url)
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "demo123")
        AccountManage.open(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
        val m = ShadowDialog.getLatestDialog()
        return until { m.takeIf { "Your plans" in texts(it) } }
    }

    /** The plan's sheet, "Rename this plan", then [name] saved; waits for the plan's row to show [shows]. */
    private fun rename(m: Dialog, old: String, name: String, shows: String = name) {
        click(m, old)
        click(ShadowDialog.getLatestDialog(), "Rename this plan")
        val form = ShadowDialog.getLatestDialog()
        all(form.window!!.decorView).filterIsInstance<EditText>().single().setText(name)
        click(form, "Save")
        until { m.takeIf { shows in texts(it) } }
    }

    private fun texts(d: Dialog) = all(d.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Clicks the clickable ancestor of the shown text [text] (or starting with it) on [d]. */
    private fun click(d: Dialog, text: String, prefix: Boolean = false) {
        val t = until {
            all(d.window!!.decorView).filterIsInstance<TextView>()
                .firstOrNull { it.isShown && (it.text.toString() == text || prefix && it.text.startsWith(text)) }
        }
        generateSequence<View>(t) { it.parent as? View }.first { it.isClickable }.performClick()
    }
}
