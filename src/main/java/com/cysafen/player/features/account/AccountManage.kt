/*
 * Builds a full-screen account dialog where the user pays for plans, renews them, changes their
 * screen count, renames them, orders new plans and edits their name. In onCreate, load() fetches
 * the account through AccountApi on the activity's lifecycle scope, and render() rebuilds the
 * scrolling body from the response's customer, plans, open, recent and shop arrays. Each row opens
 * a Sheet or an ask form, and their actions call doPlan or account_save, then reload. The shared
 * keepFocus tag carries focus from the row that started an action to the rebuilt list. The sub
 * status line shows progress and errors. When the dialog is dismissed, the billing panel's paid
 * callback is cleared and onClosed learns whether anything was paid.
 */
package com.cysafen.player.features.account

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.core.base.xcImmersive
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.ui.Money
import com.cysafen.player.core.ui.XCButton
import com.cysafen.player.features.dashboard.home.HomeFont
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Full-screen dialog where the user manages plans, invoices and account details. */
class AccountManage private constructor(
    internal val act: AppCompatActivity,
    private val density: Float,
    internal val billing: BillingPanel,
) : Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * Each entry point builds a new dialog, applies xcImmersive to it and then shows it, so
     * onCreate builds the views and starts the first load.
     */
    companion object {
        private fun sells() = true

        /** Shows the screen on [act], using [billing] for payments. */
        fun show(act: AppCompatActivity, density: Float, billing: BillingPanel) {
            if (!sells()) return
            AccountManage(act, density, billing).apply { xcImmersive(); show() }
        }

        /** Opens the screen with a billing panel of its own. */
        fun open(act: AppCompatActivity) {
            // The display density turns dp values into pixels, and the billing panel gets the same
            // factor so both draw at one scale.
            val density = act.resources.displayMetrics.density
            show(act, density, BillingPanel(act, density))
        }

        /** Opens the screen straight at the add-screen offer; [onClosed] gets whether
         *  anything was paid. */
        fun addScreen(act: AppCompatActivity, onClosed: (Boolean) -> Unit) {
            if (!sells()) return
            val density = act.resources.displayMetrics.density
            // wantAddScreen and onClosed are set inside apply before show(), so they are already
            // in place when onCreate starts load() and when the first response arrives.
            AccountManage(act, density, BillingPanel(act, density))
                .apply { xcImmersive(); wantAddScreen = true; this.onClosed = onClosed; show() }
        }
    }

    /**
     * Every server call in this dialog goes through this one AccountApi instance.
     */
    internal val api = AccountApi(act)
    /**
     * Text and state colours are parsed once per dialog and shared by rows, sheets and forms.
     */
    private val textMain = android.graphics.Color.parseColor("#F2F3F5")
    private val textSub = android.graphics.Color.parseColor("#A1AFBA")
    private val soft = android.graphics.Color.parseColor("#BEC4CC")
    private val accentSoft = android.graphics.Color.parseColor("#6BD1E0")
    private val gold = android.graphics.Color.parseColor("#F5B841")
    private val good = android.graphics.Color.parseColor("#3DD68C")
    private val bad = android.graphics.Color.parseColor("#FF8A8F")
    private val surface = android.graphics.Color.parseColor("#121820")
    private val line = android.graphics.Color.argb(31, 255, 255, 255)

    /**
     * The billing callback sets this, and nothing resets it, so one payment makes onClosed receive
     * true even if later actions fail.
     */
    private var paid = false
    /**
     * Both lateinit views are assigned in onCreate, so load(), render() and doPlan must not run
     * before the dialog is created.
     */
    private lateinit var body: LinearLayout
    internal lateinit var sub: TextView
    /**
     * This is cleared after the first successful load, so later reloads do not reopen the
     * add-screen offer.
     */
    private var wantAddScreen = false
    private var onClosed: ((Boolean) -> Unit)? = null
    /**
     * Holds the last response that had ok set, and is kept after failed loads.
     */
    private var account: JSONObject? = null

    /**
     * Truncates toward zero. For example, dp(18) at density 1.5 gives 27 px, and dp(1) at 1.5
     * gives 1.
     */
    private fun dp(v: Int) = (v * density).toInt()
    private fun dpf(v: Float) = v * density

    /**
     * The size is set in raw pixels (size × density), so text scales with density only and ignores
     * the system font scale. For example, 13f at density 2 gives 26 px. Text is one ellipsized
     * line unless lines says otherwise.
     */
    private fun text(s: CharSequence, size: Float, color: Int = textMain, weight: Int = 500, lines: Int = 1) = TextView(act).apply {
        text = s; setTextSize(TypedValue.COMPLEX_UNIT_PX, size * density); setTextColor(color)
        typeface = HomeFont.of(act, weight)
        maxLines = lines; ellipsize = android.text.TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    /**
     * The 1 dp stroke is drawn only for a non-zero colour, so passing 0 means no border at all.
     */
    private fun shape(fill: Int, radius: Float, stroke: Int = 0) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dpf(radius)
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    /**
     * Makes a view reachable by D-pad. On focus it gets a 2 dp white ring as its foreground and
     * grows to 1.015×, and both are undone when focus leaves. The system focus highlight is
     * switched off on API 26 and above, where that property exists.
     */
    private fun focusable(v: View, radius: Float) = v.apply {
        isFocusable = true; isClickable = true
        if (Build.VERSION.SDK_INT >= 26) defaultFocusHighlightEnabled = false
        val ring = GradientDrawable().apply { cornerRadius = dpf(radius); setStroke(dp(2), android.graphics.Color.WHITE); setColor(0) }
        setOnFocusChangeListener { view, hasFocus ->
            view.foreground = if (hasFocus) ring else null
            view.animate().scaleX(if (hasFocus) 1.015f else 1f).scaleY(if (hasFocus) 1.015f else 1f).setDuration(110).start()
        }
    }

    /**
     * Every button here comes from XCButton.make with no icon.
     */
    private fun button(s: String, primary: Boolean, click: () -> Unit): View =
        XCButton.make(act, s, null, primary, density, onClick = click)

    /**
     * The row is bottom-aligned so the smaller note sits along the lower edge of the title, and a
     * blank note adds no view.
     */
    private fun heading(s: String, note: String = ""): LinearLayout {
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
            setPadding(dp(2), dp(18), 0, dp(8))
        }
        row.addView(text(s, 18f, textMain, 400))
        if (!note.isBlank()) row.addView(text(note, 11f, textSub, 400).apply { setPadding(dp(10), 0, 0, dp(2)) })
        return row
    }

    private fun money(cents: Int, cur: String) = Money.of(cents, cur)
    /**
     * Input longer than 10 characters is parsed as a UTC date-time, otherwise as a UTC date. Any
     * parse failure, including a null result, gives an empty string through runCatching.
     */
    private fun date(v: String): String = runCatching {
        val parse = SimpleDateFormat(if (v.length > 10) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd", Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(v)!!
        SimpleDateFormat("d MMM yyyy", Locale.US).format(parse)
    }.getOrDefault("")

    /**
     * A null body, a missing or non-array key, or an empty array gives an empty list, and entries
     * that are not objects are dropped.
     */
    private fun objects(b: JSONObject?, k: String): List<JSONObject> = b?.optJSONArray(k)
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(act).apply {
            // A diagonal three-stop gradient fills the whole screen behind the column.
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(android.graphics.Color.parseColor("#FF10212B"), android.graphics.Color.parseColor("#FF08090C"),
                    android.graphics.Color.parseColor("#FF08090C")))
        }
        val column = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(32), dp(18), dp(32), dp(10)) }
        column.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                addView(text("Manage Subscription", 20f, textMain, 400))
                // sub is captured here, and later updates from load, render and doPlan overwrite
                // this loading text.
                addView(text("Loading your account\u2026", 11f, textSub, 400).apply { setPadding(0, dp(4), 0, 0); sub = this })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Closing goes through dismiss(), so the dismiss listener below still reports the paid
            // flag.
            addView(button("Close", false) { dismiss() })
        })
        body = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(6), 0, dp(6), dp(24))
            // Not clipping lets the 1.015× scale and focus ring of edge rows draw past the body's
            // bounds.
            clipChildren = false; clipToPadding = false
        }
        // Height 0 with weight 1 makes the scroller fill the space under the header. Clipping to
        // its bounds outline keeps scaled rows from drawing over the header.
        column.addView(ScrollView(act).apply {
            isVerticalScrollBarEnabled = false; addView(body)
            outlineProvider = android.view.ViewOutlineProvider.BOUNDS; clipToOutline = true
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(4) })
        root.addView(column, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        // After a payment the whole account is fetched again, so plan states and invoices show the
        // new result.
        billing.setOnPaid { paid = true; load() }
        // Clearing the callback here stops the billing panel from reloading a dialog that is gone.
        setOnDismissListener { billing.setOnPaid(null); onClosed?.invoke(paid) }
        load()
    }

    internal fun say(s: String) { Toast.makeText(act, s, Toast.LENGTH_LONG).show() }

    /**
     * Runs on the activity's scope, so it outlives a dismissed dialog, which is why isShowing is
     * checked after the call. On failure the old rows stay and only sub changes. The message is
     * picked in order: no response without a website, no response, an auth error during the
     * add-screen flow, then the server's message or a log-in prompt.
     */
    internal fun load() {
        act.lifecycleScope.launch {
            val a = api.call("account")
            if (!isShowing) return@launch
            if (a == null || !a.optBoolean("ok")) {
                sub.text = when {
                    a == null && !Install.hasWebsite ->
                        "Your plan is looked after by ${Install.support}. Contact them to renew it or to add a screen."
                    a == null -> "No connection. Check the internet and open this page again."
                    wantAddScreen && a.optString("error") == "auth" ->
                        "A screen cannot be added to this TV login here. Contact your service provider to add one."
                    else -> a.optString("message", "Please log in again.")
                }
                return@launch
            }
            account = a; render(a)
            // The offer opens after render(), so the plan rows it focuses by tag already exist.
            if (wantAddScreen) { wantAddScreen = false; addScreenFor(objects(a, "plans")) }
        }
    }

    /** Opens the add-screen offer for the plan this device watches with; falls back to the plan
     *  with the saved login, then to the only plan. A plan with an open invoice gets its sheet. */
    private fun addScreenFor(plans: List<JSONObject>) {
        // The plan is chosen in this order: the one flagged this_tv, then the one whose username
        // matches the saved login, then the only plan if there is exactly one. Otherwise nothing
        // opens.
        val self = PreferenceManager(act).getUsername()
        ((plans.firstOrNull { it.optBoolean("this_tv") }
            ?: plans.firstOrNull { !self.isNullOrBlank() && it.optString("username") == self }
            ?: plans.singleOrNull()) ?: return).let { plan ->
            body.post { body.findViewWithTag<View>("plan:" + plan.optString("key"))?.requestFocus() }
            // asks may be null, and then the else branch below explains why no screen can be
            // added.
            val asks = plan.optJSONObject("add_screen")
            // An open invoice takes priority, so the plan sheet opens with its Pay action first.
            if (plan.optJSONObject("due") != null) planSheet(plan)
            else if (asks?.optBoolean("ok") == true) {
                val dialog = sheet("Add a screen",
                    listOf(plan.optString("title"), "TV login " + plan.optString("username")).joinToString("  ·  "))
                dialog.addScreenAction(plan, asks, primary = true)
                dialog.show()
            } else sheet("Add a screen", asks?.optString("message").orEmpty().ifBlank {
                // With no server message, the text depends on the screen count. For example,
                // screens = 5 gives "This plan already has 5 screens"; anything below 5 gives the
                // renew-first text.
                if (plan.optInt("screens") >= 5) "This plan already has ${plan.optInt("screens")} screens, the most one plan can have. For more, order one more plan on this page."
                else "This plan cannot be changed right now. Renew it first, or order one more plan on this page."
            }).show()
        }
    }

    /** Adds the add-screen action, with its price, to a sheet. */
    private fun AccountManage.Sheet.addScreenAction(plan: JSONObject, asks: JSONObject, primary: Boolean) {
        // This is an extension on Sheet declared inside the dialog, so it reaches both the sheet's
        // action/dlg and the dialog's money and doPlan.
        val currency = plan.optString("currency")
        // With when = "now", the title shows charge_cents due now and the note counts days_left.
        // Otherwise both say the change starts from the renewal. annual_cents is quoted in both
        // cases.
        val forNow = asks.optString("when") == "now"
        // The sheet is dismissed before doPlan, so it does not stay above the reloading list.
        action("Add a screen  ·  " +
                (if (forNow) money(asks.optInt("charge_cents"), currency) + " now" else "from the renewal"),
            "Watch on ${asks.optInt("screens")} screens at the same time. " +
                (if (forNow) "You pay for the ${asks.optInt("days_left")} days left; then " else "From the renewal ") +
                money(asks.optInt("annual_cents"), currency) + " a year.", primary
        ) { dlg.dismiss(); doPlan(plan.optString("key"), "add_screen") }
    }

    /**
     * The header shows name and email, with blank parts dropped. For example, with both names
     * blank only the email remains. The body is then cleared and rebuilt entirely.
     */
    private fun render(a: JSONObject) {
        val c = a.optJSONObject("customer") ?: JSONObject()
        sub.text = listOf(
            "${c.optString("first_name")} ${c.optString("last_name")}".trim(),
            c.optString("email")
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        body.removeAllViews()

        val plans = objects(a, "plans")
        // The count picks singular or plural: 1 gives "1 plan" and 3 gives "3 plans".
        body.addView(heading("Your plans", "${plans.size} " + if (plans.size == 1) "plan" else "plans"))
        if (plans.isEmpty()) body.addView(text("There is no plan on this account yet. Choose one below.", 13f, soft, 400))
        plans.forEach { p -> body.addView(planRow(p), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) }) }

        // Open invoices lead the billing section. Recent ones with status unpaid or part_paid are
        // filtered out so they are not shown twice, and at most six history rows follow.
        val open = objects(a, "open"); val recent = objects(a, "recent")
        body.addView(heading("Billing",
            if (open.isEmpty()) "nothing to pay" else "${open.size} " + if (open.size == 1) "invoice to pay" else "invoices to pay"))
        open.forEach { inv -> body.addView(invoiceRow(inv), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) }) }
        // The open ones are at the top already; the rest of the recent block is the history.
        recent.filter { it.optString("status") != "unpaid" && it.optString("status") != "part_paid" }
            .take(6).forEach { inv -> body.addView(invoiceRow(inv), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) }) }
        // The empty note appears only when both open and recent are empty.
        if (open.isEmpty() && recent.isEmpty()) body.addView(text("No invoices yet.", 13f, soft, 400))

        // The shop section, heading included, is skipped when the server offers nothing.
        val shop = objects(a, "shop")
        if (shop.isNotEmpty()) {
            body.addView(heading("Add a plan", "one more TV login on this account"))
            shop.forEach { sp -> body.addView(shopRow(sp), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) }) }
        }

        body.addView(heading("Your details"))
        body.addView(detailsRow(c))

        // Keep focus on the row the last action came from, found by its tag; else the first row.
        val keep = keepFocus; keepFocus = null
        body.post {
            // Child 0 is the "Your plans" heading, so index 1 is the first plan row, or the
            // no-plan text when the list is empty.
            val f = keep?.let { body.findViewWithTag<View>(it) } ?: body.getChildAt(1)
            f?.requestFocus()
        }
    }
    /**
     * Holds a row tag such as "plan:<key>" or "details". It is set before a server action and
     * consumed by the next render.
     */
    internal var keepFocus: String? = null

    /**
     * Builds one focusable list row: a title, a secondary line of up to two lines, a coloured
     * right label and a white action pill, with blank parts left out. The tag lets render and
     * addScreenFor find the row again.
     */
    private fun row(
        tag: String,
        title: CharSequence,
        line: CharSequence,
        right: CharSequence,
        rightColor: Int,
        action: String,
        onClick: () -> Unit
    ): LinearLayout {
        val r = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10)); background = shape(surface, 6f, this@AccountManage.line)
            this.tag = tag
        }
        r.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(title, 13f, textMain, 600))
            if (line.isNotBlank()) addView(text(line, 11f, textSub, 400, 2).apply { setPadding(0, dp(3), 0, 0) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (right.isNotBlank()) r.addView(text(right, 11.5f, rightColor, 600).apply {
            gravity = Gravity.END; setPadding(dp(12), 0, 0, 0)
        })
        if (action.isNotBlank()) {
            r.addView(text(action, 11.5f, android.graphics.Color.parseColor("#08090C"), 600).apply {
                setPadding(dp(12), dp(6), dp(12), dp(6)); background = shape(android.graphics.Color.WHITE, 8f)
            }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(12) })
        }
        focusable(r, 6f); r.setOnClickListener { onClick() }
        return r
    }

    private fun planRow(p: JSONObject): View {
        // active maps to good, ending and pending to gold, ended to textSub, and any other state,
        // including blank, to bad.
        val state = when (p.optString("state")) {
            "active" -> good; "ending", "pending" -> gold
            "ended" -> textSub; else -> bad
        }
        val screens = p.optInt("screens")
        // Values shorter than 10 characters, and the literal "null" that optString returns for
        // JSON null, give no date part.
        val end = p.optString("expires_at")
            .takeIf { it.length >= 10 && it != "null" }
            ?.let { date(it) }
            .orEmpty()
        // For example, screens = 2 with in_use = 0 and price_cents = 0 gives "2 screens" plus any
        // date part; zero counts and prices are left out. yearly defaults to true, so " a year" is
        // added unless the server sends false.
        val line = listOf(
            "$screens screen" + if (screens == 1) "" else "s",
            if (p.optInt("in_use") > 0) "${p.optInt("in_use")} playing now" else "",
            when {
                end.isBlank() -> ""
                // Both ended and expired plans read "ended <date>"; every other state reads "until
                // <date>".
                p.optString("state") in listOf("ended", "expired") -> "ended $end"
                else -> "until $end"
            },
            if (p.optInt("price_cents") > 0)
                money(p.optInt("price_cents"), p.optString("currency")) +
                        if (p.optBoolean("yearly", true)) " a year" else ""
            else "",
            if (p.optBoolean("this_tv")) "on this device" else ""
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        val due = p.optJSONObject("due")
        val action = when {
            // An open invoice turns the pill into "Pay <amount>", using the due's own currency.
            due != null -> "Pay " + money(due.optInt("due_cents"), due.optString("currency"))
            else -> "Manage"
        }
        // This tag matches what doPlan stores in keepFocus, so focus returns here after an action
        // on this plan.
        return row("plan:" + p.optString("key"), p.optString("title"), line,
            p.optString("state_text"), state, action) { planSheet(p) }
    }

    /**
     * Actions are added in a fixed order: pay the due invoice, renew (only when renewable and
     * nothing is due), add a screen, remove a screen, cancel a pending change, and rename, which
     * is always added. Sheet.show appends Close and focuses the first action.
     */
    private fun planSheet(p: JSONObject) {
        val key = p.optString("key"); val currency = p.optString("currency")
        val dialog = sheet(p.optString("title"),
            listOf(p.optString("state_text"), "TV login " + p.optString("username")).joinToString("  ·  "))
        p.optJSONObject("due")?.let { due ->
            dialog.action("Pay " + money(due.optInt("due_cents"), due.optString("currency")),
                "Invoice ${due.optString("number")}: ${due.optString("title")}", primary = true) {
                // The invoice number goes as an extra field next to the plan key and the action
                // name.
                dialog.dlg.dismiss(); doPlan(key, "pay", "invoice" to due.optString("number"))
            }
        }
        if (p.optBoolean("renewable") && p.optJSONObject("due") == null) {
            // Ended, expired and paused plans get "Start it again" wording; others get renew
            // wording that depends on yearly.
            val ended = p.optString("state") in listOf("ended", "expired", "paused")
            dialog.action(if (ended) "Start it again  ·  " + money(p.optInt("price_cents"), currency)
            else (if (p.optBoolean("yearly", true)) "Renew for one more year  ·  " else "Renew  ·  ") +
                    money(p.optInt("price_cents"), currency),
                if (ended) "Pay and the plan runs again with the same TV login."
                else "The time you pay for is added after the current end date. Nothing is lost by renewing early.",
                primary = true
            ) { dialog.dlg.dismiss(); doPlan(key, "renew") }
        }
        // Here the add-screen action is secondary, unlike the primary one addScreenFor uses.
        p.optJSONObject("add_screen")?.takeIf { it.optBoolean("ok") }?.let { dialog.addScreenAction(p, it, false) }
        // The removal applies at the renewal. The note quotes the screen count and yearly price
        // the plan will have afterwards.
        p.optJSONObject("remove_screen")?.takeIf { it.optBoolean("ok") }?.let { ok ->
            dialog.action("Remove a screen  ·  from the renewal",
                "Your plan keeps its screens until it ends, then it has ${ok.optInt("screens")} for " +
                        money(ok.optInt("annual_cents"), currency) + " a year.", false) { dialog.dlg.dismiss(); doPlan(key, "remove_screen") }
        }
        // Shown whenever a pending change exists; the plural follows its screen count.
        p.optJSONObject("pending")?.let { pending ->
            dialog.action("Cancel the planned change", "At the renewal this plan changes to " +
                    "${pending.optInt("screens")} screen" + (if (pending.optInt("screens") == 1) "" else "s") +
                    ". Cancel to keep it as it is.", false) { dialog.dlg.dismiss(); doPlan(key, "cancel_change") }
        }
        dialog.action("Rename this plan", "Give it a name of your own, for example Living room.", false) {
            dialog.dlg.dismiss(); rename(p)
        }
        dialog.show()
    }

    /** Runs a plan action on the server; [pairs] carries the extra fields the action takes. */
    internal fun doPlan(key: String, what: String, vararg pairs: Pair<String, Any?>) {
        keepFocus = "plan:$key"
        sub.text = "One moment…"
        act.lifecycleScope.launch {
            val a = api.call("plan", "plan" to key, "do" to what, *pairs)
            if (!isShowing) return@launch
            when {
                a == null -> { say("No connection. Please try again."); load() }
                !a.optBoolean("ok") -> { say(a.optString("message", "That did not work. Please try again.")); load() }
                // load() starts before the payment opens, so the list already shows the new
                // invoice; billing's onPaid reloads again after a successful payment.
                a.optString("pay_url").startsWith("http") -> { load(); billing.pay(a.optJSONObject("invoice") ?: return@launch) }
                else -> { say(a.optString("message", "Saved.")); load() }
            }
        }
    }

    internal fun rename(p: JSONObject) {
        // The field is prefilled with the current nick, and the trimmed value is sent even when
        // empty.
        ask("Rename this plan", "Up to 30 letters. Leave it empty to remove the name.",
            listOf("Name" to p.optString("nick"))) { vals ->
            doPlan(p.optString("key"), "name", "name" to vals[0])
        }
    }

    private fun invoiceRow(inv: JSONObject): View {
        // Only an http(s) pay_url makes an invoice payable. That choice decides the amount field
        // (due_cents or total_cents), the Pay pill and the flag passed to the click handler.
        val payable = inv.optString("pay_url").startsWith("http")
        // Any status other than paid, refunded or part_paid is shown as due on due_at.
        val (label, color) = when (inv.optString("status")) {
            "paid" -> "Paid " + date(inv.optString("paid_at")) to good
            "refunded" -> "Refunded" to textSub
            "part_paid" -> "Part paid" to gold
            else -> "Due " + date(inv.optString("due_at")) to gold
        }
        val lines = inv.optJSONArray("lines")
        // The first entry of lines is shown as the TV login; a missing or empty array leaves this
        // part out.
        val login = if (lines != null && lines.length() > 0) "TV login " + lines.optString(0) else ""
        // The "inv:" tag lets keepFocus target invoice rows the same way as plan rows.
        return row("inv:" + inv.optString("number"),
            inv.optString("title").ifBlank { "Subscription" },
            listOf("Invoice " + inv.optString("number"), login,
                money(inv.optInt(if (payable) "due_cents" else "total_cents"), inv.optString("currency")))
                .filter { it.isNotBlank() }.joinToString("  ·  "),
            label, color, if (payable) "Pay" else "", AccountManageInvoicePay(payable, this, inv)
        )
    }

    /**
     * The right label joins the price with Money.per of period_days, and a blank tagline falls
     * back to the fixed description.
     */
    private fun shopRow(sp: JSONObject): View =
        row("shop:" + sp.optString("code"), sp.optString("name"),
            sp.optString("tagline").ifBlank { "A new TV login of its own, ready a minute after the payment." },
            money(sp.optInt("price_cents"), sp.optString("currency")) + " " + Money.per(sp.optInt("period_days")),
            accentSoft, "Order"
        ) {
            val price = money(sp.optInt("price_cents"), sp.optString("currency"))
            val dialog = sheet("Order " + sp.optString("name"),
                "$price for ${Money.span(sp.optInt("period_days"))}. " +
                        "You get a new TV login for it; your other plans stay as they are.")
            // The order sheet has a single primary action; its click handler is an
            // AccountManageShopRow built from this sheet, this dialog and the shop entry.
            dialog.action("Order and pay $price", "The plan starts as soon as the payment arrives.", primary = true,
                AccountManageShopRow(dialog, this, sp))
            dialog.show()
        }

    private fun detailsRow(c: JSONObject): View {
        // A blank first and last name shows "Your name" instead.
        val name = "${c.optString("first_name")} ${c.optString("last_name")}".trim().ifBlank { "Your name" }
        return row("details", name, c.optString("email"), "", textSub, "Edit") {
            ask("Your details", "The e-mail address is your login; to change it, contact support.",
                listOf("First name" to c.optString("first_name"), "Last name" to c.optString("last_name"))) { vals ->
                keepFocus = "details"
                sub.text = "One moment…"
                act.lifecycleScope.launch {
                    // vals follows the order of the fields list, so index 0 is the first name and
                    // 1 the last name.
                    val a = api.call("account_save", "first_name" to vals[0], "last_name" to vals[1])
                    if (!isShowing) return@launch
                    // Both outcomes reload the account. A failure also shows the server message,
                    // or "No connection." when there was no response.
                    if (a?.optBoolean("ok") == true) load() else { say(a?.optString("message") ?: "No connection."); load() }
                }
            }
        }
    }

    /** A modal sheet with a title and a note; actions are added through [Sheet]. */
    private fun sheet(title: String, note: String): Sheet {
        // Each sheet is its own full-screen dialog above this one, with the same immersive
        // treatment.
        val dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen).xcImmersive()
        val host = FrameLayout(act).apply { setBackgroundColor(android.graphics.Color.parseColor("#E605060A")) }
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(20), dp(24), dp(18))
            background = shape(surface, 10f, line)
            clipChildren = false; clipToPadding = false
            addView(text(title, 18f, textMain, 400))
            if (note.isNotBlank()) addView(text(note, 11.5f, textSub, 400, 3).apply {
                setPadding(0, dp(5), 0, dp(4)); setLineSpacing(0f, 1.15f)
            })
        }
        // The panel is 520 dp wide and centred, and long action lists scroll inside it.
        host.addView(ScrollView(act).apply { isVerticalScrollBarEnabled = false; clipChildren = false; clipToPadding = false; addView(col) },
            FrameLayout.LayoutParams(dp(520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        dialog.setContentView(host)
        // Back closes the sheet on key release, and every other key keeps the dialog's default
        // handling.
        dialog.setOnKeyListener { _, code, event -> if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { dialog.dismiss(); true } else false }
        return Sheet(dialog, col)
    }

    /**
     * Being an inner class, Sheet uses the outer dialog's dp, text, shape and focusable helpers.
     * first remembers the earliest action so show() can focus it.
     */
    inner class Sheet(val dlg: Dialog, val col: LinearLayout) {
        private var first: View? = null
        fun action(title: String, note: String, primary: Boolean, click: () -> Unit) {
            val action = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(10))
                // Primary actions use the accent fill and stroke; the others use a plain fill with
                // the row stroke.
                background = shape(if (primary) 0x1F06C5E2 else 0x12FFFFFF, 6f, if (primary) 0x5506C5E2 else line)
                addView(text(title, 13f, textMain, 600))
                if (note.isNotBlank()) addView(text(note, 11f, textSub, 400, 3).apply { setPadding(0, dp(3), 0, 0); setLineSpacing(0f, 1.15f) })
            }
            focusable(action, 6f); action.setOnClickListener { click() }
            col.addView(action, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            if (first == null) first = action
        }
        /**
         * show() must come after every action call, since it appends Close as the last child.
         * Focus is posted so it runs after layout, and lands on the first action or on Close when
         * there is none.
         */
        fun show() {
            val close = button("Close", false) { dlg.dismiss() }
            col.addView(close, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(14) })
            dlg.show()
            (first ?: close).post { (first ?: close).requestFocus() }
        }
    }

    /** A small form with one text field per label; Save hands the trimmed values to [onSave]. */
    private fun ask(title: String, note: String, fields: List<Pair<String, String>>, onSave: (List<String>) -> Unit) {
        val dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen).xcImmersive()
        val host = FrameLayout(act).apply { setBackgroundColor(android.graphics.Color.parseColor("#E605060A")) }
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(20), dp(24), dp(18))
            background = shape(surface, 10f, line)
            addView(text(title, 18f, textMain, 400))
            // The note is always added, even when blank, unlike in sheet().
            addView(text(note, 11.5f, textSub, 400, 3).apply { setPadding(0, dp(5), 0, dp(6)) })
        }
        // map returns the EditTexts in field order, and onSave relies on that to read values by
        // index.
        val inputs = fields.map { (label, value) ->
            col.addView(text(label, 10.5f, textSub, 600).apply { setPadding(dp(2), dp(10), 0, dp(4)) })
            EditText(act).apply {
                setText(value); setSingleLine()
                // Single-line text input that capitalises each word.
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
                setTextColor(textMain); setHintTextColor(textSub); typeface = HomeFont.of(act, 500); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * density)
                setPadding(dp(12), dp(9), dp(12), dp(9))
                // The focused state is added first because StateListDrawable uses the first
                // matching entry, and the empty state list matches every state.
                background = android.graphics.drawable.StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), shape(0x1FFFFFFF, 8f).apply { setStroke(dp(2), 0xFF06C5E2.toInt()) })
                    addState(intArrayOf(), shape(0x12FFFFFF, 8f, 0x33FFFFFF))
                }
                col.addView(this, LinearLayout.LayoutParams(-1, -2))
            }
        }
        col.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(2), dp(16), dp(2), dp(2))
            clipChildren = false; clipToPadding = false
            // Save dismisses the form before calling onSave with each field's trimmed text.
            addView(button("Save", true) { dialog.dismiss(); onSave(inputs.map { it.text.toString().trim() }) })
            addView(button("Cancel", false) { dialog.dismiss() }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
        })
        host.addView(col, FrameLayout.LayoutParams(dp(460), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        dialog.setContentView(host)
        // The keyboard stays hidden when the form opens, and the window resizes when it does
        // appear.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                or android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
        // The first field takes focus once the dialog is showing, so the D-pad starts there.
        inputs.firstOrNull()?.requestFocus()
    }
}
