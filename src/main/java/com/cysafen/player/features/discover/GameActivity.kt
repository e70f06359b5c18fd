/*
 * Shows one game from the scores feed, passed in the intent as a JSON string, with its league,
 * title, start text, a countdown while it has not begun, and one panel per team with a Follow
 * button. onCreate parses the game, builds an empty column and calls draw. draw clears that column
 * and rebuilds everything from game and the stored followed teams, so it can run again after a
 * team changes. Every draw and onDestroy clear the callbacks on handler, and after each rebuild
 * focus returns to the view with the same tag.
 */
package com.cysafen.player.features.discover

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.features.dashboard.home.HomeFont
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/** One game: teams, start time with a countdown, and Follow / Unfollow for each team. */
class GameActivity : BaseActivity() {

    /**
     * Public main-thread handler; draw and onDestroy remove every pending callback on it, so
     * anything posted here stops when the page is rebuilt or closed.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set once in onCreate from EXTRA_GAME and never replaced, so every draw renders the same
     * game.
     */
    private lateinit var game: Game
    private lateinit var content: LinearLayout

    private val textMain = 0xFFF2F3F5.toInt()
    private val textSub = 0xFF9AA3AD.toInt()
    private val accent = 0xFF06C5E2.toInt()

    /**
     * Converts dp to pixels and truncates: at density 1.5, dp(1) gives 1 and dp(48) gives 72.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Builds a label sized in sp with the HomeFont face for the given weight; font padding is off,
     * so the spacing between labels comes from the margins set by callers.
     */
    private fun text(s: String, sp: Float, color: Int = textMain, weight: Int = 500) = TextView(this).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        typeface = HomeFont.of(this@GameActivity, weight)
        includeFontPadding = false
    }

    /**
     * The radius is given in dp and scaled by density; a stroke of 0 draws no border, and any
     * other colour draws a 1 dp border.
     */
    private fun shape(fill: Int, radius: Float, stroke: Int = 0) = GradientDrawable().apply {
        setColor(fill); cornerRadius = radius * resources.displayMetrics.density
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null from Game.fromJson finishes the activity, and return skips setContentView and
        // draw, so the lateinit content is never read.
        game = Game.fromJson(intent.getStringExtra(EXTRA_GAME)) ?: run { finish(); return }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(48), dp(40), dp(48), dp(32))
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF08090C.toInt())
            addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        draw()
    }

    /** (Re)builds the page from [game] and the followed teams; focus stays on the same button. */
    fun draw() {
        // Callbacks from an earlier draw are cleared first, so nothing posted for the old views
        // keeps running once they are removed.
        handler.removeCallbacksAndMessages(null)
        // The focused view's tag is read before the views are removed; follow buttons carry
        // "follow:$key", so after a rebuild the same team's button can take focus back.
        val keep = currentFocus?.tag
        content.removeAllViews()
        val g = game
        content.addView(text(g.league.uppercase(Locale.US), 13f, accent, 700).apply { letterSpacing = 0.08f })
        content.addView(text(g.title, 30f, textMain, 700).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        val live = g.state == "in"
        // Checked in order: live beats finished, and finished beats an undecided time. Only the
        // remaining case is formatted, with the full weekday, day, full month and 24-hour time in
        // the device locale.
        val whenText = when {
            live -> "LIVE NOW"
            g.state == "post" -> "Final"
            g.tbd -> "Start time to be decided"
            else -> SimpleDateFormat("EEEE d MMMM, HH:mm", Locale.getDefault()).format(Date(g.startMs))
        }
        // The start line is red only while the game is live.
        content.addView(text(whenText, 15f, if (live) 0xFFFF5A5F.toInt() else textSub, 600),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(8) })

        // Countdown: days, hours, minutes, seconds.
        if (!live && !g.tbd && g.state != "post" && g.startMs > System.currentTimeMillis()) {
            // Reached only for a game that is neither live, finished nor TBD and whose start is
            // still ahead of now.
            val label = text("STARTS IN", 12f, textSub, 700).apply { letterSpacing = 0.08f }
            content.addView(label, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(22) })
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
            // Four number/unit pairs in d, h, m, s order; the numbers start empty and go to
            // CountdownTicker together with the start time and the label.
            val boxes = listOf("d", "h", "m", "s").map { unit ->
                val num = text("", 34f, textMain, 700)
                val u = text(unit, 14f, textSub, 500).apply { setPadding(dp(4), 0, dp(14), dp(4)) }
                row.addView(num); row.addView(u)
                num to u
            }
            content.addView(row, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) })
            CountdownTicker(g.startMs, label, boxes, this).run()
        }

        // One panel per team with its Follow button.
        val followed = Teams.all(this).map { it.key }.toSet()
        val teams = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Away comes first, so index 0 gets the AWAY label and index 1 gets HOME and a 24 dp start
        // margin.
        for ((i, t) in listOf(g.away, g.home).withIndex()) {
            val key = t.key(g.league)
            // on is fixed for this draw. The button's text, colours and click all use it, so a
            // change shows only after draw runs again.
            val on = key in followed
            // The team's fields are copied into a JSON object and handed to toggleTeam with the
            // league, the current follow state and the key.
            val json = JSONObject().put("id", t.id).put("name", t.name).put("short", t.short).put("abbr", t.abbr)
            teams.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(24), dp(18), dp(24), dp(18))
                background = shape(0xFF14181E.toInt(), 12f, 0x26FFFFFF)
                addView(text(if (i == 0) "AWAY" else "HOME", 11f, textSub, 700).apply { letterSpacing = 0.08f })
                addView(text(t.name, 19f, textMain, 700), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) })
                // The abbreviation line is added only when the feed gives one.
                if (t.abbr.isNotBlank()) addView(text(t.abbr, 13f, textSub, 500),
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(4) })
                addView(text(if (on) "✓  Following" else "+  Follow", 13f, if (on) accent else textMain, 700).apply {
                    // Read back by the focus restore at the end of draw.
                    tag = "follow:$key"
                    gravity = Gravity.CENTER
                    setPadding(dp(16), dp(8), dp(16), dp(8))
                    isFocusable = true; isClickable = true
                    background = shape(0x1AFFFFFF, 8f, if (on) accent else 0x40FFFFFF)
                    // A focused button gets a brighter fill. Its border is accent while the team
                    // is followed or the button has focus, and translucent white otherwise.
                    setOnFocusChangeListener { v, f -> v.background = shape(if (f) 0x40FFFFFF else 0x1AFFFFFF, 8f, if (on || f) accent else 0x40FFFFFF) }
                    setOnClickListener { lifecycleScope.launch { toggleTeam(g.league, json, on, key) } }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(14) })
            }, LinearLayout.LayoutParams(dp(260), WRAP_CONTENT).apply { if (i > 0) marginStart = dp(24) })
        }
        content.addView(teams, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(32) })
        // A followed team's game gets its alert right away.
        TeamAlerts.update(this, listOf(g))
        // Posted so that it runs after the new views are attached. keep != null matters: a null
        // keep would otherwise match any view without a tag. With no match, the first focusable
        // view from allViews takes focus.
        content.post {
            (allViews(content).firstOrNull { keep != null && it.tag == keep }
                ?: allViews(content).firstOrNull { it.isFocusable })?.requestFocus()
        }
    }

    /**
     * Clears the handler so nothing posted runs against the closed activity.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    companion object {
        /** Intent extra: the game's JSON object as a string ([Game.json]). */
        const val EXTRA_GAME = "game"

        /** Opens one game of the scores feed. */
        fun open(a: Activity, game: JSONObject) {
            // The game is serialised with toString; onCreate reads it back through Game.fromJson.
            a.startActivity(Intent(a, GameActivity::class.java).putExtra(EXTRA_GAME, game.toString()))
        }
    }
}
