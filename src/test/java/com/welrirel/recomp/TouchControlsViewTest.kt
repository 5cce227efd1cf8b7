/*
 * Tests TouchControlsView on its own, laid out at 1000x600, sending it single-pointer events and
 * keeping the axes and buttons from the last listener call. The touch helper is shared with
 * MainActivityTest.
 */
package com.welrirel.recomp

import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TouchControlsViewTest {

    companion object {
        fun touch(view: View, action: Int, x: Float, y: Float) {
            // Down time, event time and meta state are all 0; the event is recycled after
            // dispatch.
            val event = MotionEvent.obtain(0, 0, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private var axes = FloatArray(8)
    private var buttons = ByteArray(32)

    /** An overlay laid out at 1000x600: base 600, stick deflection 46.5 px, toolbar cells 38 px wide. */
    private fun overlay(json: String? = null) = TouchControlsView(RuntimeEnvironment.getApplication(), json).apply {
        listener = TouchControlsView.Listener { a, b -> axes = a; buttons = b }
        layout(0, 0, 1000, 600)
    }

    private fun tapTool(view: TouchControlsView, index: Int) {
        // Toolbar cells start at x 313 and step 42 px; adding 19, half the 38 px cell, taps the
        // centre of cell index.
        touch(view, MotionEvent.ACTION_DOWN, 313f + index * 42f + 19f, 66f)
        touch(view, MotionEvent.ACTION_UP, 313f + index * 42f + 19f, 66f)
    }

    @Test
    fun stickClampsToItsCircleAndDpadPressesDiagonals() {
        val view = overlay()
        touch(view, MotionEvent.ACTION_DOWN, 135f, 456f)
        // The finger moves (300, 400) px, a length of 500 beyond the stick's reach, so it clamps
        // to the unit circle: 300/500 = 0.6 and, with y flipped, -0.8.
        touch(view, MotionEvent.ACTION_MOVE, 435f, 856f)
        assertEquals(0.6f, axes[0], 1e-4f)
        assertEquals(-0.8f, axes[1], 1e-4f)
        touch(view, MotionEvent.ACTION_UP, 435f, 856f)
        // Releasing centres the stick again.
        assertEquals(0f, axes[0])

        // 20 px up and left of the d-pad centre (105, 264) presses the two buttons 12 and 14
        // together.
        touch(view, MotionEvent.ACTION_DOWN, 105f - 20f, 264f - 20f)
        assertEquals(listOf(12, 14), buttons.indices.filter { buttons[it].toInt() != 0 })
    }

    @Test
    fun editorBindWrapsAndPresetsCycleWithLeftMirroringEveryPoint() {
        val view = overlay()
        view.editMode = true
        // In edit mode, tapping A selects it for the toolbar tools.
        touch(view, MotionEvent.ACTION_DOWN, 895f, 387f)
        touch(view, MotionEvent.ACTION_UP, 895f, 387f)
        // Tool 5 steps A's binding: 15 taps reach 15, and the 16th wraps to 0.
        repeat(15) { tapTool(view, 5) }
        assertEquals(15, view.exportConfig().getJSONObject("bind").getInt("A"))
        tapTool(view, 5)
        assertEquals(0, view.exportConfig().getJSONObject("bind").getInt("A"))

        // Tool 6 cycles the presets and returns to DEFAULT after the fourth tap.
        val presets = (1..4).map { tapTool(view, 6); view.exportConfig() }
        assertEquals(listOf("COMPACT", "LEFT", "RIGHT", "DEFAULT"), presets.map { it.getString("preset") })
        val left = presets[1].getJSONObject("pos")
        val points = left.keys().asSequence().map { left.getJSONArray(it).let { p -> p.getDouble(0) to p.getDouble(1) } }
        // Every control in LEFT has its own point.
        assertEquals(left.length(), points.toSet().size)
        // LEFT mirrors the default move stick at 0.135 to 1 - 0.135 = 0.865.
        assertEquals(0.865, left.getJSONArray("move").getDouble(0), 1e-4)
        assertEquals(0.145, left.getJSONArray("RB").getDouble(0), 1e-4)
    }

    @Test
    fun badConfigResetsToDefaults() {
        val broken = overlay("""{"preset":"LEFT","scale":1.5,"pos":{"move":["x",0.5]}}""")
        // One bad coordinate discards the whole config, not just that entry, so it exports the
        // same as no config.
        assertEquals(overlay().exportConfig().toString(), broken.exportConfig().toString())
    }
}
