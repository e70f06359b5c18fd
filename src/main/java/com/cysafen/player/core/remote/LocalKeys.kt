/*
 * Injects synthetic key presses, held keys, typed text, taps and swipes into the app's own
 * windows, choosing the target through focused. Touch positions arrive as fractions of the top
 * activity's window, and place turns them into coordinates local to the receiving window. Gestures
 * send their first event at once and post later ones on the main-thread handler, all sharing one
 * down time so they form a single gesture. Each entry point returns false when no window can take
 * the events.
 */
package com.cysafen.player.core.remote

/**
 * Delivers synthesized key and touch events to the app's own tracked
 * windows via Window.injectInputEvent.
 */
object LocalKeys {
    /**
     * Weak keys let tracked windows be collected once nothing else holds them; the Boolean value
     * is never read, and every access locks on the map.
     */
    private val windows = java.util.WeakHashMap<android.view.Window, Boolean>()
    val main = android.os.Handler(android.os.Looper.getMainLooper())

    fun track(w: android.view.Window) {
        synchronized(windows) { windows[w] = true }
    }

    private fun focused(top: android.app.Activity?): android.view.Window? {
        // Keys are copied under the lock so focus checks run without holding it; a tracked window
        // that throws during the check counts as unfocused.
        val focused = synchronized(windows) { windows.keys.toList() }
            .firstOrNull { runCatching { it.decorView.hasWindowFocus() }.getOrDefault(false) }
        // Prefer a tracked window with focus, else the top activity's window
        // if that one has focus.
        return focused ?: top?.window?.takeIf { it.decorView.hasWindowFocus() }
    }

    fun press(top: android.app.Activity?, code: Int): Boolean {
        val w = focused(top)
        val desc = w?.run {
            "${context.javaClass.simpleName} touch=${decorView.isInTouchMode} " +
                "focus=${currentFocus?.javaClass?.simpleName}"
        }
        android.util.Log.i(
            "XCRemote",
            "key $code -> ${desc ?: "no app window has focus (top=${top?.javaClass?.simpleName})"}",
        )
        if (w == null) return false
        val t = android.os.SystemClock.uptimeMillis()
        w.injectInputEvent(android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, code, 0))
        // The up event carries an event time 40 ms after the down but is injected immediately;
        // both share down time t.
        w.injectInputEvent(android.view.KeyEvent(t, t + 40, android.view.KeyEvent.ACTION_UP, code, 0))
        return true
    }

    /**
     * Holds a key: after a 500 ms initial delay, repeats the down event with
     * a growing `repeatCount` every 60 ms until 800 ms have passed since the
     * first down, then releases the key and calls [after].
     */
    fun hold(top: android.app.Activity?, code: Int, after: () -> Unit = {}): Boolean {
        val w = focused(top) ?: return false
        val t = android.os.SystemClock.uptimeMillis()
        w.injectInputEvent(android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, code, 0))
        var n = 0
        // With the 500 ms start and 60 ms period, repeats land near 500, 560, 620, 680 and 740 ms
        // with repeatCount 1 to 5, and the up goes out near 800 ms; only the first repeat carries
        // FLAG_LONG_PRESS.
        main.postDelayed(object : Runnable {
            // runCatching keeps exceptions from reaching the main looper; once one occurs, nothing
            // further is posted and after is not called.
            override fun run() = runCatching {
                val now = android.os.SystemClock.uptimeMillis()
                if (now - t < 800) {
                    n++
                    w.injectInputEvent(
                        android.view.KeyEvent(
                            t, now, android.view.KeyEvent.ACTION_DOWN, code, n,
                            0, android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                            if (n == 1) android.view.KeyEvent.FLAG_LONG_PRESS else 0,
                        ),
                    )
                    main.postDelayed(this, 60)
                } else {
                    w.injectInputEvent(android.view.KeyEvent(t, now, android.view.KeyEvent.ACTION_UP, code, 0))
                    after()
                }
            }.let {}
        }, 500)
        return true
    }

    fun type(top: android.app.Activity?, text: String): Boolean {
        val w = focused(top) ?: return false
        // getEvents yields null when the text cannot be mapped with the virtual keyboard map, and
        // then nothing is injected.
        val events = android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD)
            .getEvents(text.toCharArray()) ?: return false
        events.forEach { w.injectInputEvent(it) }
        return true
    }

    // --- Touch: MotionEvents injected into the app's own windows ---

    private fun finger(w: android.view.Window, down: Long, at: Long, action: Int, x: Float, y: Float) {
        val e = android.view.MotionEvent.obtain(down, at, action, x, y, 0)
        // Mark the event as touchscreen input.
        e.source = android.view.InputDevice.SOURCE_TOUCHSCREEN
        runCatching { w.injectInputEvent(e) }
    }

    /** Screen fraction → coordinates inside the top window, or null. */
    private fun place(top: android.app.Activity?, fx: Float, fy: Float): Triple<android.view.Window, Float, Float>? {
        val a = top ?: return null
        val decor = a.window?.decorView ?: return null
        // Example: decor at screen (0,0) sized 1000x2000 with fx 0.5 and fy 0.25 gives screen
        // point (500,500); if the focused window sits at (100,300), the result is (400,200) inside
        // that window.
        val loc = IntArray(2).also { decor.getLocationOnScreen(it) }
        val w = focused(a) ?: a.window
        val wLoc = IntArray(2).also { w.decorView.getLocationOnScreen(it) }
        return Triple(
            w,
            loc[0] + fx * decor.width - wLoc[0],
            loc[1] + fy * decor.height - wLoc[1],
        )
    }

    /** Passes the coordinates a tap would use to RemoteUi.point, without tapping. */
    fun point(top: android.app.Activity?, fx: Float, fy: Float): Boolean {
        val (w, x, y) = place(top, fx, fy) ?: return false
        RemoteUi.point(w, x, y)
        return true
    }

    fun tap(top: android.app.Activity?, fx: Float, fy: Float, long: Boolean, after: () -> Unit = {}): Boolean {
        val (w, x, y) = place(top, fx, fy) ?: return false
        val t = android.os.SystemClock.uptimeMillis()
        finger(w, t, t, android.view.MotionEvent.ACTION_DOWN, x, y)
        main.postDelayed({
            finger(w, t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y)
            after()
        }, if (long) 800L else 70L)
        return true
    }

    fun swipe(top: android.app.Activity?, fx: Float, fy: Float, tx: Float, ty: Float, after: () -> Unit = {}): Boolean {
        val (w, x, y) = place(top, fx, fy) ?: return false
        // The window from this second lookup is discarded, so every event of the swipe goes to the
        // start window.
        val (_, tox, toy) = place(top, tx, ty) ?: return false
        val t = android.os.SystemClock.uptimeMillis()
        finger(w, t, t, android.view.MotionEvent.ACTION_DOWN, x, y)
        val steps = 8
        // Eight moves go out every 25 ms at fractions 1/8 through 1 of the path, so the last lands
        // at 200 ms and the up follows about 30 ms later.
        for (i in 1..steps) main.postDelayed({
            val f = i / steps.toFloat()
            finger(w, t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x + (tox - x) * f, y + (toy - y) * f)
            if (i == steps) main.postDelayed({
                finger(w, t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, tox, toy)
                after()
            }, 30)
        }, i * 25L)
        return true
    }
}
