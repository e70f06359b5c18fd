/*
 * Drives the login flows end to end under Robolectric: each test starts at the splash or login
 * screen, works the views through the generated binding or by their shown text, and checks where
 * the app goes next and what it stores. The companion helpers poll the main looper: until retries
 * a lookup every 50 ms, next waits for a started activity of one class, and loginScreen chains the
 * splash, server and login screens using the stub's address. Stub.get reads test hooks on the stub
 * server, such as the last code it issued or a pairing approval. Preferences, saved accounts and
 * the chosen server carry over between the steps of a test, so the order of steps matters.
 */
package com.cysafen.player.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.Stub
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.databinding.ActivityLoginBinding
import com.cysafen.player.features.login.SavedAccounts
import com.cysafen.player.features.login.email.EmailKey
import com.cysafen.player.features.login.activity.LoginActivity
import com.cysafen.player.features.login.activity.ServerActivity
import com.cysafen.player.features.splash.activity.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Logging in, each way a person does it, from the app's start against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Covers the whole password path: offer line, privacy link, typed credentials with Remember
     * on, loading state, Home, then what was stored locally and pulled from the server at login.
     */
    @Test
    fun passwordLoginReachesHomeAndStoresTheUser() {
        val b = loginScreen().binding
        // The trial-offer line comes from the site's offer.
        assertEquals("New to Example TV? Try everything for 3 days for free.", b.loginNewHint.text.toString())
        // The privacy control starts a view intent; its data must be the stub's /site/privacy
        // address, and fetching that path back from the stub must return a page containing
        // Privacy.
        b.loginPrivacy.performClick()
        val privacy = shadowOf(app).nextStartedActivity.data!!.toString()
        assertEquals("${Stub.url}/site/privacy", privacy); assertTrue(Stub.get(privacy.substringAfter(Stub.url)).contains("Privacy"))
        b.loginMoreButton.performClick()
        b.edtUsername.setText("demo"); b.edtPassword.setText("demo123"); b.chkRemember.isChecked = true
        b.btnLogin.performClick()
        // Asserted straight after the click and before any looper idling, so the loading layout
        // and its text are seen while the login is still pending.
        assertTrue(b.loginLoadingLayout.isShown); assertEquals("Logging in…", b.txtLoading.text.toString())
        // Blocks until the app starts the Home activity; next drops any other started activities
        // on the way.
        home()
        val prefs = PreferenceManager(app)
        assertEquals("demo", prefs.username); assertTrue(prefs.isLoggedIn)
        // Remember was checked, so the single saved account keeps its password; the next test
        // shows it stored as an empty string without Remember.
        assertEquals("demo123", SavedAccounts.list(app).single().password)
        // syncOnLogin brought the user's favourites and parental lock from the server.
        assertEquals(2, runBlocking { DatabaseProvider.get(app).favoritesDao().getByType("LIVE_CHANNEL") }.size)
        assertTrue(ParentalLock.isEnabled(app))
    }

    /**
     * A refused password leaves the user logged out on the same screen, so the second attempt
     * reuses the same binding.
     */
    @Test
    fun wrongPasswordShowsItsTextAndTheProviderHint() {
        val b = loginScreen().binding
        b.loginMoreButton.performClick()
        b.edtUsername.setText("demo"); b.edtPassword.setText("wrong"); b.btnLogin.performClick()
        // The provider hint showing marks that the failed response has been handled, so the error
        // assertions after it do not race the request.
        until { b.loginProviderHint.takeIf { it.isShown } }
        assertEquals("Incorrect username or password.", b.tilPassword.error.toString())
        assertTrue(b.loginProviderHint.text.toString(), b.loginProviderHint.text.contains("Example TV Support"))
        b.loginProviderHint.performClick()
        // Clicking the hint opens a dialog; the wait ends once one of its shown texts holds the
        // support address.
        until { dialogTexts().firstOrNull { it.contains("help@example.test") } }
        assertFalse(PreferenceManager(app).isLoggedIn)
        // Dismissed so that later lookups, which always take the latest dialog, do not land on it.
        ShadowDialog.getLatestDialog().dismiss()
        // The right password, without Remember: the account is kept without it.
        b.edtPassword.setText("demo123"); b.chkRemember.isChecked = false; b.btnLogin.performClick()
        home()
        // With Remember off the account is still listed, but with an empty password.
        assertEquals("", SavedAccounts.list(app).single().password)
    }

    @Test
    fun savedAccountsSheetRemovesAndLogsIn() {
        // Both accounts are remembered with their passwords; trial, added last, is the one the
        // sheet's first Remove control belongs to.
        SavedAccounts.remember(app, "demo", "demo123", true)
        SavedAccounts.remember(app, "trial", "trial123", true)
        loginScreen().binding.loginSavedButton.performClick()
        // The first Remove control found must be described as Remove trial; clicking it removes
        // trial from storage and from the open sheet.
        dialogView("Remove").let { assertEquals("Remove trial", it.contentDescription); it.performClick() }
        assertEquals(listOf("demo"), SavedAccounts.list(app).map { it.username })
        assertFalse("trial" in dialogTexts())
        (dialogView("demo").parent.parent as View).performClick()
        // Reaching Home proves that clicking the demo row, the grandparent of its name text,
        // logged in with the stored password.
        home()
        assertEquals("demo", PreferenceManager(app).username)
    }

    /**
     * An unknown address first gets a not-found note; then a known address receives a code, a
     * wrong code is refused, and the right one logs in.
     */
    @Test
    fun emailCodeLogsInAfterAWrongCode() {
        val login = loginScreen()
        login.binding.loginEmailField.setText("nobody@example.test"); login.binding.loginEmailGo.performClick()
        until { login.binding.loginEmailNote.text.toString().takeIf { it.startsWith("We couldn't find an account") } }
        emailLogin(login, "demo@example.test") {
            assertTrue(it.loginEmailAgain.text.toString(), it.loginEmailAgain.text.startsWith("Resend in"))
            // Reads the code the stub last issued for this address, then types one certain to
            // differ: 111111 if the real code is 000000, otherwise 000000. Either way it has six
            // digits, which submits it.
            val right = Stub.get("/site/_last_code?email=demo@example.test")
            it.loginEmailField.setText(if (right == "000000") "111111" else "000000")   // the sixth digit sends it
            until { it.loginEmailNote.text.toString().takeIf { t -> t.startsWith("That code is incorrect") } }
            assertFalse(PreferenceManager(app).isLoggedIn)
        }
        // After the refusal, emailLogin types the real code, and the email's account logs in under
        // the line username demo.
        assertEquals("demo", PreferenceManager(app).username)
        // The xc_account preferences pair the email with its line, so the stored email and the
        // line name must both match.
        val acc = app.getSharedPreferences("xc_account", 0)
        assertEquals("demo@example.test", acc.getString("email", "")); assertEquals("demo", acc.getString("line", ""))
        assertEquals("demo@example.test", EmailKey.saved(app))
    }

    @Test
    fun forgetRemovesTheRememberedEmail() {
        // Email login leaves trial's address remembered; a freshly opened login screen should then
        // offer it on the restore card.
        emailLogin(loginScreen(), "trial@example.test")
        var b = open(LoginActivity::class.java).binding
        assertTrue(b.loginRestore.isShown)
        assertTrue(b.loginRestoreText.text.toString(), b.loginRestoreText.text.contains("trial@example.test"))
        b.loginRestoreForget.performClick()
        // Confirms the removal in the dialog that the Forget control opens.
        clickInDialog("Remove")
        assertFalse(b.loginRestore.isShown)
        assertEquals("The account was removed from this TV.", b.loginEmailNote.text.toString())
        // Forgetting clears the remembered email, which saved() then reports as an empty string.
        assertEquals("", EmailKey.saved(app))
        // Not offered again on the next start either.
        b = open(LoginActivity::class.java).binding
        // Yet another fresh screen neither shows the card nor has any saved account.
        assertFalse(b.loginRestore.isShown); assertTrue(SavedAccounts.list(app).isEmpty())
    }

    @Test
    fun welcomeBackCardLogsInOrDropsAGoneLine() {
        // demo is remembered first with its real password, trial second with a password the stub
        // will not accept, so the card offers trial and its login fails.
        SavedAccounts.remember(app, "demo", "demo123", true)
        SavedAccounts.remember(app, "trial", "changed", true)
        var b = loginScreen().binding
        assertTrue(b.loginRestoreText.text.contains("trial"))
        b.loginRestoreRow.performClick()
        // A refused login from the card gives this note, hides the card and drops trial from the
        // saved accounts.
        until { b.loginEmailNote.text.toString().takeIf { it.startsWith("That login is no longer available") } }
        assertFalse(b.loginRestore.isShown); assertEquals(listOf("demo"), SavedAccounts.list(app).map { it.username })
        // A new screen then offers the remaining account, demo, whose login reaches Home.
        b = open(LoginActivity::class.java).binding
        assertTrue(b.loginRestoreText.text.contains("demo"))
        b.loginRestoreRow.performClick()
        home()
        assertEquals("demo", PreferenceManager(app).username)
    }

    @Test
    fun trialSignupLogsIntoANewTrialLine() {
        val login = loginScreen()
        // The Start button switches the screen into trial signup, as its heading shows.
        login.binding.loginStartButton.performClick()
        assertEquals("Start your trial", login.binding.tvWelcome.text.toString())
        // nanoTime makes the email unique on each run, so the stub always sees a new signup.
        emailLogin(login, "new${System.nanoTime()}@example.test") {
            // Resend comes back once the 30 s countdown (on the wall clock) has run out and sends a new code.
            repeat(40) { _ -> if (it.loginEmailAgain.text.toString() != "Resend code") { Thread.sleep(1000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) } }
            // The loop above waits up to 40 real seconds, and each second also advances the looper
            // clock by one second.
            assertEquals("Resend code", it.loginEmailAgain.text.toString())
            it.loginEmailAgain.performClick()
            // Read before the looper idles: the text changes at once on the click, then returns to
            // a countdown once the new code has gone out.
            assertEquals("Sending…", it.loginEmailAgain.text.toString())
            until { it.loginEmailAgain.text.toString().takeIf { t -> t.startsWith("Resend in") } }
        }
        // The new line that logged in is marked as a trial in preferences.
        assertTrue(PreferenceManager(app).isTrial)
    }

    @Test
    fun phoneLoginFinishesWhenThePhoneApproves() {
        loginScreen().binding.loginEmailOther.performClick()
        // The dialog shows the pairing code as two groups of three capital letters or digits; the
        // space is removed before the code goes to the stub's approve hook.
        val code = until { dialogTexts().firstOrNull { Regex("[A-Z0-9]{3} [A-Z0-9]{3}").matches(it) } }.replace(" ", "")
        // The stub approves the code for the trial credentials and answers true; the app then
        // finishes the login with no further input, which home() waits for.
        assertTrue(Stub.get("/site/pair-approve?code=$code&username=trial&password=trial123").contains("true"))
        home()
        assertEquals("trial", PreferenceManager(app).username)
    }

    @Test
    fun unreachableOrMistypedServerShowsItsMessage() {
        open(SplashActivity::class.java)
        // The splash starts the server screen, which is then built from that intent.
        val s = open(ServerActivity::class.java, next(ServerActivity::class.java))
        // The built-in address is tried quietly first and does not answer here.
        until { shown(s.window.decorView).firstOrNull { it.startsWith("The server did not answer") } }
        // Text that is not an address gets the hint with an example address.
        typeServer(s, "not an address")
        until { shown(s.window.decorView).firstOrNull { it == "Type the address first, for example tv.example.com" } }
        // A well-formed address on port 1, where no server answers, gets the no-server message.
        typeServer(s, "127.0.0.1:1")
        until { shown(s.window.decorView).firstOrNull { it.startsWith("No server answered at this address") } }
        // After these failures no server is stored.
        assertEquals("", Install.server)
    }

    @Test
    fun splashOpensServerLoginOrHome() {
        // Each start of the splash goes one step further as state builds: no server leads to the
        // server screen, a chosen server leads to login, and saved credentials lead to Home.
        open(SplashActivity::class.java); next(ServerActivity::class.java)
        // choose returns true here because the stub answers at its URL.
        assertTrue(Install.choose(app, Stub.url))
        open(SplashActivity::class.java); next(LoginActivity::class.java)
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "demo123")
        open(SplashActivity::class.java); home()
    }

    @Test
    fun serverLinkIsHonoured() {
        // Opens the server screen from a view intent on the xcplayer scheme, as a link would.
        fun link(s: String) = open(ServerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(s)))
        // First start: the linked address is checked at once.
        link("xcplayer://server/$stubAddress"); next(LoginActivity::class.java)
        // The path form of the link stored the stub's full URL as the server.
        assertEquals(Stub.url, Install.server)
        // The same server again: straight on to the splash.
        link("xcplayer://server?s=$stubAddress"); next(SplashActivity::class.java)
        // Another server waits for Continue, as it would forget the logins.
        val other = stubAddress.replace("127.0.0.1", "localhost")
        // localhost reaches the same stub but counts as another server, so the screen asks for
        // Continue instead of switching.
        val s = link("xcplayer://server/$other")
        assertTrue("Press Continue to use $other. You will log in again there." in shown(s.window.decorView))
        // The stored server stays the stub's until Continue is pressed.
        assertEquals(Stub.url, Install.server)
    }

    @Test
    fun changingServerForgetsTheLogins() {
        // Logs in by email so that both a login and a remembered email exist to be kept or
        // forgotten.
        emailLogin(loginScreen(), "demo@example.test")
        // The same server again keeps them.
        open(LoginActivity::class.java).binding.loginServer.performClick()
        // Entering the same address again returns to login with the login and the remembered email
        // intact.
        typeServer(open(ServerActivity::class.java, next(ServerActivity::class.java)), stubAddress)
        next(LoginActivity::class.java)
        assertTrue(PreferenceManager(app).isLoggedIn); assertEquals("demo@example.test", EmailKey.saved(app))
        open(LoginActivity::class.java).binding.loginServer.performClick()
        // The same stub under localhost is another server; choosing it clears the login, the saved
        // accounts and the remembered email.
        typeServer(open(ServerActivity::class.java, next(ServerActivity::class.java)), stubAddress.replace("127.0.0.1", "localhost"))
        next(LoginActivity::class.java)
        assertEquals(Stub.url.replace("127.0.0.1", "localhost"), Install.server)
        assertFalse(PreferenceManager(app).isLoggedIn)
        assertTrue(SavedAccounts.list(app).isEmpty()); assertEquals("", EmailKey.saved(app))
    }

    companion object {
        val app get() = RuntimeEnvironment.getApplication()
        /**
         * host:port without the scheme, in the form typed into the server field.
         */
        val stubAddress get() = Stub.url.substringAfter("://")

        /** Runs the main looper until [find] gives a value (at most 20 s). */
        fun <T : Any> until(find: () -> T?): T {
            // 400 rounds with 50 ms sleeps bound the wait at about 20 s plus the time idle and
            // find take; find runs after each idle, so work posted to the main thread is seen.
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                find()?.let { return it }
                Thread.sleep(50)
            }
            error("timed out")
        }

        /**
         * Shown, non-blank texts under root; hidden or empty views are left out.
         */
        fun shown(root: View) = all(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
            .filter { it.isNotBlank() }

        /** The next screen the app opens, once it is of class [c]. */
        fun next(c: Class<*>): Intent = until {
            // nextStartedActivity removes each intent it returns, so activities of other classes
            // started meanwhile are dropped while waiting for c.
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == c.name }
        }

        /**
         * setup drives the activity through create, start and resume; a null intent gives
         * Robolectric's default intent.
         */
        fun <T : Activity> open(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).setup().get()

        fun home() = next(DashboardActivity::class.java)

        /**
         * Texts of the most recently shown dialog.
         */
        fun dialogTexts() = shown(ShadowDialog.getLatestDialog().window!!.decorView)

        /** The topmost dialog's shown text view reading [text]. */
        fun dialogView(text: String) = until {
            // The latest dialog is looked up again each round, until it shows a text view with
            // exactly this text.
            all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
                .firstOrNull { it.isShown && it.text.toString() == text }
        }

        fun clickInDialog(text: String) = dialogView(text).performClick()

        /** Email sign-in on [login]: address, Go, then the code from the stand-in's log ([beforeCode] first); ends at Home. */
        fun emailLogin(login: LoginActivity, email: String, beforeCode: (ActivityLoginBinding) -> Any? = {}) {
            // Resend showing marks that the code was sent, so the note can be checked.
            val b = login.binding
            b.loginEmailField.setText(email); b.loginEmailGo.performClick()
            until { b.loginEmailAgain.takeIf { it.isShown } }
            assertEquals("Check your email for your 6-digit code.", b.loginEmailNote.text.toString())
            // Runs before the real code is read, so a hook can type a wrong code or press Resend
            // first; the code is then read fresh from the stub, which after a resend is the newer
            // one.
            beforeCode(b)
            b.loginEmailField.setText(Stub.get("/site/_last_code?email=$email"))
            home()
        }

        /** Types [address] on the server screen once its field shows and presses Continue. */
        fun typeServer(s: ServerActivity, address: String) {
            // The server screen first tries its built-in address, so the test waits for both the
            // field and Continue before typing.
            val field = until { all(s.window.decorView).filterIsInstance<EditText>().firstOrNull { it.isShown } }
            until { all(s.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == "Continue" } }
            field.setText(address)
            // Continue is looked up again at click time, taking the first text view that reads
            // Continue.
            all(s.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Continue" }.performClick()
        }

        /** App start → server screen (stub address typed) → login screen. */
        fun loginScreen(): LoginActivity {
            // The splash is opened only to see where it goes; the server screen and the login
            // screen are each built from the intent started before them.
            open(SplashActivity::class.java)
            val server = open(ServerActivity::class.java, next(ServerActivity::class.java))
            typeServer(server, stubAddress)
            return open(LoginActivity::class.java, next(LoginActivity::class.java))
        }
    }
}
