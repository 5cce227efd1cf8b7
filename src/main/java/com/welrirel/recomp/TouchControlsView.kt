/*
 * Draws an on-screen gamepad and turns multi-touch input into an 8-float axis array and a 32-byte
 * button array, which it passes to the listener after each handled gameplay touch event. Placement
 * is kept as normalized positions plus a global scale, opacity and per-control guest bindings. Any
 * change to these bumps configVersion, so getLayout rebuilds the pixel layout that onDraw,
 * classify and onTouchEvent all share. In gameplay, each pointer is tied at touch-down to the
 * control classify finds there, and axes and buttons are rebuilt from all active pointers on every
 * event. In edit mode, touches drive a toolbar, selection and dragging and never reach the
 * listener; exportConfig and applyConfig round-trip the settings as JSON.
 */
package com.welrirel.recomp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

/**
 * On-screen controller overlay: dual floating sticks, D-pad, face buttons,
 * bumpers/triggers, and Back/Start pills.
 *
 * Reports a normalized axes array (8) and a button array (32) to [Listener].
 *
 * Customization model:
 *   * [positions] — every control's resting position, stored as a fraction
 *     (nx, ny) of the canvas.
 *   * [scale] / [opacity] — global group size and transparency.
 *   * [bindings] — which guest button index each face/shoulder/system
 *     control fires.
 *   * [presetName] — the last preset applied; dragging a control switches
 *     this to "CUSTOM", and a tap of "PRESET" cycles to the next known preset.
 *   * [toolbarActions] — editor toolbar shown while [editMode] is on;
 *     touches in edit mode do not reach the game's button state.
 */
class TouchControlsView(
    context: Context,
    configJson: String? = null,
) : View(context) {

    /**
     * Called after each handled gameplay touch event and once on entering edit mode. Both arrays
     * are fresh copies, so the receiver may keep them while the view refills its own.
     */
    fun interface Listener {
        fun onControls(axes: FloatArray, buttons: ByteArray)
    }

    /**
     * While null, input is still tracked and drawn but not reported.
     */
    var listener: Listener? = null

    /** When true, instead of feeding controls, taps select controls and a
     *  toolbar near the top of the canvas guides the user through customization. */
    var editMode: Boolean = false
        set(value) {
            // The side effects run even when the value does not change, so setting true again
            // sends another all-zero report.
            field = value
            // Leaving edit mode forgets the selection and any drag, so the next edit session
            // starts with nothing selected.
            if (!value) selected = null
            if (!value) dragging = false
            // Entering edit mode releases whatever is held, so the guest does not keep seeing it.
            if (value) { active.clear(); axes.fill(0f); buttons.fill(0); listener?.onControls(axes.copyOf(), buttons.copyOf()) }
            invalidate()
        }

    /**
     * Slots 0/1 belong to the MOVE stick and 2/3 to the LOOK stick, each in -1..1 with positive y
     * meaning up. Slots 4..7 are only ever written as zero.
     */
    private val axes = FloatArray(8)
    /**
     * Each slot holds 0 or 1. Bindings write indices 0..15 and the D-pad writes 12..15; higher
     * slots stay zero.
     */
    private val buttons = ByteArray(32)
    /**
     * Pointer id to the control it landed on at touch-down. A pointer keeps that control until it
     * lifts, even if it slides elsewhere.
     */
    private val active = HashMap<Int, Pointer>()

    // Selected control id (only set in editMode). Reset when leaving edit mode.
    private var selected: String? = null
    // Drag state when editMode + a control is selected + user moves a finger.
    private var dragging = false
    /**
     * Offset in normalized canvas units between the control's position and the finger at
     * touch-down. It is added on each move so the control keeps its place under the finger instead
     * of jumping to it.
     */
    private var dragDx = 0f
    private var dragDy = 0f

    // Cached layout — recomputed when size or the configuration version changes.
    private var cachedW = 0
    private var cachedH = 0
    /**
     * Holds the configVersion the cached layout was built for; init sets -1 so it cannot match a
     * configVersion, which starts at 0 and only grows.
     */
    private var cachedVersion = 0
    /**
     * Incremented on every change to positions, scale, opacity or bindings; getLayout compares it
     * with cachedVersion to decide when to rebuild.
     */
    private var configVersion = 0
    private var cachedLayout: Layout? = null
    // Editor toolbar actions, drawn near the top of the canvas while editMode is on.
    private val toolbarActions = listOf("SEL", "S-", "S+", "O-", "O+", "BIND", "PRESET", "RESET", "DONE")

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.5f }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(230, 240, 246, 255)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    private val subLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(175, 210, 224, 240); textAlign = Paint.Align.CENTER
    }

    // Bindable button slots. Each entry maps a control id to its default
    // guest button index, a (label, sub-label) pair the overlay paints and a tint.
    private data class Control(
        val id: String,
        val label: String,
        val sub: String,
        val guestIndex: Int,
        val tintRgb: Int,
    )

    /**
     * The order here is the order in which bindings are filled and exported. Each entry's
     * guestIndex is the fallback when a binding is missing.
     */
    private val buttonOrder = listOf(
        Control("A",     "A",     "",      guestIndex = 0,  tintRgb = 0x4ADE80),
        Control("B",     "B",     "",      guestIndex = 1,  tintRgb = 0xF87171),
        Control("X",     "X",     "",      guestIndex = 2,  tintRgb = 0x60A5FA),
        Control("Y",     "Y",     "",      guestIndex = 3,  tintRgb = 0xFACC15),
        Control("LB",    "LB",    "WHEEL", guestIndex = 4,  tintRgb = 0x94A3B8),
        Control("RB",    "RB",    "WHEEL", guestIndex = 5,  tintRgb = 0x94A3B8),
        Control("LT",    "LT",    "PLASMID", guestIndex = 6, tintRgb = 0x38BDF8),
        Control("RT",    "RT",    "FIRE",    guestIndex = 7, tintRgb = 0xF59E0B),
        Control("BACK",  "BACK",  "",      guestIndex = 8,  tintRgb = 0x94A3B8),
        Control("START", "START", "",      guestIndex = 9,  tintRgb = 0x94A3B8),
        Control("L3",    "L3",    "",      guestIndex = 10, tintRgb = 0x94A3B8),
        Control("R3",    "R3",    "",      guestIndex = 11, tintRgb = 0x94A3B8),
    )

    // Controls whose guest index can be changed with BIND (the D-pad keeps its own).
    private val rebindable: Set<String> = setOf(
        "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "BACK", "START", "L3", "R3"
    )

    // ── default positions (fraction of canvas, 0..1) ──
    private val defaultPositions = mapOf(
        "move"    to (0.135f to 0.760f),
        "look"    to (0.725f to 0.760f),
        "dpad"    to (0.105f to 0.440f),
        "A"       to (0.895f to 0.645f),
        "B"       to (0.943f to 0.540f),
        "X"       to (0.847f to 0.540f),
        "Y"       to (0.895f to 0.435f),
        "L3"      to (0.255f to 0.860f),
        "R3"      to (0.605f to 0.860f),
        "LT"      to (0.063f to 0.171f),
        "LB"      to (0.145f to 0.171f),
        "RB"      to (0.855f to 0.171f),
        "RT"      to (0.937f to 0.171f),
        "BACK"    to (0.434f to 0.922f),
        "START"   to (0.566f to 0.922f),
    )

    /**
     * Pulls each point 18% of the way toward the canvas centre. For move (0.135, 0.760): x = 0.5 +
     * (0.135 - 0.5) * 0.82 ≈ 0.201 and y = 0.5 + 0.26 * 0.82 ≈ 0.713.
     */
    private val compactPositions = defaultPositions.mapValues { (_, p) ->
        val (x, y) = p
        val cx = 0.5f; val cy = 0.5f
        val shrink = 0.82f
        (cx + (x - cx) * shrink) to (cy + (y - cy) * shrink)
    }

    /**
     * Keeps the same keys as defaultPositions, so every key lookup in getLayout still finds an
     * entry.
     */
    private val leftHandedPositions = defaultPositions.mapValues { (_, p) ->
        val (x, y) = p
        // Every point is mirrored (x becomes 1 - x), so the two halves swap sides.
        // For look, 0.725 becomes 0.275, and A's 0.895 becomes 0.105. The y values are unchanged.
        (1f - x) to y
    }

    /**
     * Holds a preset name, CUSTOM after a drag, or whatever string a loaded config carried; only
     * the PRESET cycle, exportConfig and applyConfig read it.
     */
    private var presetName = "DEFAULT"
    /**
     * Always holds exactly the keys of defaultPositions, because applyConfig rebuilds it from
     * those keys and presets copy full maps. getLayout's getValue calls depend on this.
     */
    private var positions: LinkedHashMap<String, Pair<Float, Float>> = LinkedHashMap(defaultPositions)
    /**
     * Multiplies every control size; applyConfig and S+/S- keep it within 0.6..1.6, and presets
     * set 0.85 or 1.0.
     */
    private var scale = 1f
    /**
     * Scales control alpha through alpha() and stays within 0.25..1; the toolbar colours ignore
     * it.
     */
    private var opacity = 1f

    /**
     * Control id to guest button index, seeded with each control's default from buttonOrder.
     */
    private var bindings: LinkedHashMap<String, Int> = LinkedHashMap<String, Int>().apply {
        for (c in buttonOrder) put(c.id, c.guestIndex)
    }

    init {
        if (configJson != null) applyConfig(configJson)
        // Ensures cachedVersion differs from configVersion whatever applyConfig did, so the first
        // getLayout call builds a fresh layout.
        cachedVersion = -1
    }

    /** Serialize the current overlay configuration. Reverse with [applyConfig]. */
    fun exportConfig(): JSONObject {
        // Writes the keys preset, scale, opacity, pos (id to [nx, ny]) and bind (id to guest
        // index), which are the same keys applyConfig reads.
        val root = JSONObject()
        // Writes whatever presetName holds, including CUSTOM.
        root.put("preset", presetName)
        root.put("scale", scale.toDouble())
        root.put("opacity", opacity.toDouble())
        val posObj = JSONObject()
        for ((k, v) in positions) {
            val arr = JSONArray()
            arr.put(v.first.toDouble())
            arr.put(v.second.toDouble())
            posObj.put(k, arr)
        }
        root.put("pos", posObj)
        val bindObj = JSONObject()
        for ((k, v) in bindings) bindObj.put(k, v)
        root.put("bind", bindObj)
        return root
    }

    /** Restore layout from a previous [exportConfig] dump. Missing positions
     *  fall back to defaults; unparsable input resets the layout. */
    fun applyConfig(json: String) {
        try {
            // Throws on text that is not a JSON object; the catch below then resets everything to
            // defaults.
            val root = JSONObject(json)
            // A config without a preset name is treated as a custom layout.
            presetName = root.optString("preset", "CUSTOM")
            // Out-of-range values are clamped rather than rejected, so a stored scale of 3.0 loads
            // as 1.6.
            scale = root.optDouble("scale", 1.0).toFloat().coerceIn(0.6f, 1.6f)
            opacity = root.optDouble("opacity", 1.0).toFloat().coerceIn(0.25f, 1.0f)
            // If pos is absent, current positions stay untouched. If it is present, the map is
            // rebuilt from defaultPositions' keys, so unknown keys are dropped and missing ones
            // get defaults.
            val posObj = root.optJSONObject("pos")
            if (posObj != null) {
                val next = LinkedHashMap<String, Pair<Float, Float>>()
                for ((k, fallback) in defaultPositions) {
                    val arr = posObj.optJSONArray(k)
                    // An entry with fewer than two elements falls back to the default. A
                    // non-numeric element makes getDouble throw, which resets the whole config.
                    if (arr != null && arr.length() >= 2) {
                        // Coordinates are kept within 0.02..0.98, the same range dragging uses.
                        next[k] = arr.getDouble(0).toFloat().coerceIn(0.02f, 0.98f) to
                                  arr.getDouble(1).toFloat().coerceIn(0.02f, 0.98f)
                    } else {
                        next[k] = fallback
                    }
                }
                positions = next
            }
            val bindObj = root.optJSONObject("bind")
            if (bindObj != null) {
                for (c in buttonOrder) {
                    // Only ids in buttonOrder are read; an absent id gets its default, and an
                    // index such as 20 is clamped to 15.
                    bindings[c.id] = bindObj.optInt(c.id, c.guestIndex).coerceIn(0, 15)
                }
            }
            // Forces getLayout to rebuild with the new values on the next draw or touch.
            configVersion++
            cachedLayout = null
            invalidate()
        } catch (_: Exception) {
            // Resets without redrawing. Fields already changed before the failure are overwritten
            // here.
            resetToDefault(notify = false)
        }
    }

    /** Switch to a named preset and update [presetName] for the toolbar. */
    private fun applyPreset(name: String) {
        // Any name except COMPACT and LEFT, including RIGHT, uses the default positions.
        presetName = name
        val p = when (name) {
            "COMPACT" -> compactPositions
            "LEFT"    -> leftHandedPositions
            else       -> defaultPositions
        }
        // Copied so that dragging, which writes into positions, leaves the preset tables
        // unchanged.
        positions = LinkedHashMap(p)
        scale = if (name == "COMPACT") 0.85f else 1.0f
        opacity = 1f
        // A preset is a full reset: scale, opacity and every binding return to their defaults
        // along with the positions.
        for (c in buttonOrder) bindings[c.id] = c.guestIndex
        configVersion++
        cachedLayout = null
        invalidate()
    }

    /** Restore the built-in default layout; without [notify] the view is not redrawn. */
    private fun resetToDefault(notify: Boolean = true) {
        // The notify path goes through applyPreset, which bumps configVersion and redraws. The
        // other path resets fields and drops the cached layout without redrawing.
        if (notify) applyPreset("DEFAULT") else {
            presetName = "DEFAULT"
            positions = LinkedHashMap(defaultPositions)
            scale = 1.0f
            opacity = 1f
            for (c in buttonOrder) bindings[c.id] = c.guestIndex
            configVersion++
            cachedLayout = null
        }
    }

    /**
     * Converts a normalized coordinate to pixels; with w = 2400, nx = 0.135 gives 324.
     */
    private fun px(nx: Float, w: Int) = nx * w
    private fun py(ny: Float, h: Int) = ny * h

    /**
     * With opacity 0.5, a raw alpha of 68 becomes 34. The clamp keeps the result valid for
     * Color.argb.
     */
    private fun alpha(raw: Int): Int = (raw * opacity).toInt().coerceIn(0, 255)

    /**
     * Splits a 0xRRGGBB tint into its channels; 0x4ADE80 gives 0x4A, 0xDE and 0x80.
     */
    private fun rgbWithAlpha(a: Int, rgb: Int): Int =
        Color.argb(a, (rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)

    // ── Layout records produced per size/scale/positions/bindings change ──
    private data class Stick(
        val cx: Float, val cy: Float, val r: Float,
        val ax: Int, val ay: Int, val label: String,
    )
    private data class CircleBtn(
        val cx: Float, val cy: Float, val r: Float,
        val idx: Int, val label: String, val tintRgb: Int,
    )
    private data class PillBtn(
        val rect: RectF, val idx: Int, val label: String, val sub: String, val tintRgb: Int,
    )
    /**
     * Holds the four arm rectangles for drawing plus a larger square that hit-tests the pad as a
     * whole.
     */
    private data class DpadLayout(
        val cx: Float, val cy: Float, val arm: Float, val thick: Float,
        val up: RectF, val down: RectF, val left: RectF, val right: RectF,
        val hitRect: RectF,
    )
    /**
     * One pixel snapshot of every control for a given size and configVersion. Drawing and
     * hit-testing share it, so both see the same geometry.
     */
    private data class Layout(
        val sticks: List<Stick>,
        val circles: List<CircleBtn>,
        val pills: List<PillBtn>,
        val dpad: DpadLayout,
        val deflectionPx: Float,
    )

    /**
     * Returns the cached layout when size and configVersion are unchanged. Otherwise it rebuilds
     * every record from the normalized positions and stores it with the size and version it was
     * built for.
     */
    private fun getLayout(w: Int, h: Int): Layout {
        val cached = cachedLayout
        if (cached != null && w == cachedW && h == cachedH && configVersion == cachedVersion) return cached
        // Sizes come from the shorter side, floored at 360 px, times scale. For 2400x1080 at scale
        // 1, base is 1080, so stickRadius is 135 and deflection 83.7; a 300 px side is treated as
        // 360.
        val base = minOf(w, h).toFloat().coerceAtLeast(360f) * scale
        val stickRadius = base * 0.125f
        val deflection = stickRadius * 0.62f

        // getValue throws on a missing key, which cannot happen while positions keeps
        // defaultPositions' keys.
        val moveP = positions.getValue("move")
        val lookP = positions.getValue("look")
        // ax and ay are the axis slots each stick writes: MOVE uses 0/1 and LOOK uses 2/3.
        // classify tells the two sticks apart by ax == 0.
        val sticks = listOf(
            Stick(px(moveP.first, w), py(moveP.second, h), stickRadius, 0, 1, "MOVE"),
            Stick(px(lookP.first, w), py(lookP.second, h), stickRadius, 2, 3, "LOOK"),
        )

        val dpadP = positions.getValue("dpad")
        val dcx = px(dpadP.first, w)
        val dcy = py(dpadP.second, h)
        // With base 1080, arm is 102.6, thick is 60.48 and half is 30.24.
        val arm = base * 0.095f
        val thick = base * 0.056f
        val half = thick * 0.5f
        // Each arm stops half * 0.35 (about 10.6 px at base 1080) short of the centre, leaving a
        // gap in the middle. hitRect reaches arm * 1.18 (about 121 px) from the centre, beyond the
        // drawn cross.
        val dpad = DpadLayout(
            cx = dcx, cy = dcy, arm = arm, thick = thick,
            up = RectF(dcx - half, dcy - arm, dcx + half, dcy - half * 0.35f),
            down = RectF(dcx - half, dcy + half * 0.35f, dcx + half, dcy + arm),
            left = RectF(dcx - arm, dcy - half, dcx - half * 0.35f, dcy + half),
            right = RectF(dcx + half * 0.35f, dcy - half, dcx + arm, dcy + half),
            hitRect = RectF(dcx - arm * 1.18f, dcy - arm * 1.18f, dcx + arm * 1.18f, dcy + arm * 1.18f),
        )

        // Face buttons and stick clicks — floating circles; L3/R3 are smaller.
        val faceR = base * 0.048f
        // With base 1080, face buttons get radius 51.84 and L3/R3 get 38.88.
        val sysR = base * 0.036f
        val circles = ArrayList<CircleBtn>(6)
        for (id in listOf("A", "B", "X", "Y", "L3", "R3")) {
            val pp = positions.getValue(id)
            val c = buttonOrder.first { it.id == id }
            val cx = px(pp.first, w)
            val cy = py(pp.second, h)
            val isSys = id == "L3" || id == "R3"
            val r = if (isSys) sysR else faceR
            // Bound guest index, falling back to the control's default.
            val idx = bindings[id] ?: c.guestIndex
            // Every Control's label equals its id, so the stored label doubles as a positions and
            // bindings key when classify returns it.
            circles.add(CircleBtn(cx, cy, r, idx, c.label, c.tintRgb))
        }

        // Shoulder / system pills (wide, rounded).
        val pillW = base * 0.145f
        // With base 1080, pills are 156.6 by 77.76 px, centred on their position.
        val pillH = base * 0.072f
        val pills = ArrayList<PillBtn>(6)
        for (id in listOf("LT", "LB", "RB", "RT", "BACK", "START")) {
            val pp = positions.getValue(id)
            val c = buttonOrder.first { it.id == id }
            val cx = px(pp.first, w)
            val cy = py(pp.second, h)
            val r = RectF(cx - pillW * 0.5f, cy - pillH * 0.5f, cx + pillW * 0.5f, cy + pillH * 0.5f)
            val idx = bindings[id] ?: c.guestIndex
            pills.add(PillBtn(r, idx, c.label, c.sub, c.tintRgb))
        }

        val layout = Layout(sticks, circles, pills, dpad, deflection)
        cachedW = w; cachedH = h; cachedVersion = configVersion; cachedLayout = layout
        return layout
    }

    // ── Pointer tracking (gameplay) ─────────────────────────────────────────

    private data class Pointer(val key: String, val startX: Float, val startY: Float)

    // ── Drawing ─────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        /**
         * Drawing is skipped until the view has a size.
         */
        if (width <= 0 || height <= 0) return
        /**
         * Lets drawHighlight reach this canvas without a parameter; it is cleared at the end of
         * the draw.
         */
        canvasForHighlight = canvas
        val layout = getLayout(width, height)
        /**
         * Recomputes the same base as getLayout, used here only for text and corner sizes.
         */
        val minDim = minOf(width, height).toFloat().coerceAtLeast(360f)
        val base = minDim * scale

        // ── Floating sticks ─────────────────────────────────────────────────
        for (stick in layout.sticks) {
            fillPaint.color = Color.argb(alpha(38), 180, 210, 245)
            canvas.drawCircle(stick.cx, stick.cy, stick.r, fillPaint)
            strokePaint.color = Color.argb(alpha(95), 200, 225, 255)
            canvas.drawCircle(stick.cx, stick.cy, stick.r, strokePaint)
            fillPaint.color = Color.argb(alpha(75), 255, 255, 255)
            canvas.drawCircle(stick.cx, stick.cy, 5f, fillPaint)

            // The knob offset is the axis value times deflectionPx. y is subtracted because
            // positive axis y means up while screen y grows downward; LOOK at (0.358, 0.478) with
            // deflection 83.7 sits about 30 px right and 40 px up.
            val knobX = stick.cx + axes[stick.ax] * layout.deflectionPx
            val knobY = stick.cy - axes[stick.ay] * layout.deflectionPx
            // A stick counts as active when either axis is nonzero. This local hides the pointer
            // map of the same name inside the loop.
            val active = axes[stick.ax] != 0f || axes[stick.ay] != 0f
            fillPaint.color = if (active) Color.argb(alpha(185), 80, 220, 165) else Color.argb(alpha(125), 160, 200, 230)
            canvas.drawCircle(knobX, knobY, stick.r * 0.34f, fillPaint)
            strokePaint.color = Color.argb(alpha(175), 235, 245, 255)
            canvas.drawCircle(knobX, knobY, stick.r * 0.34f, strokePaint)

            subLabelPaint.textSize = base * 0.024f
            canvas.drawText(stick.label, stick.cx, stick.cy - stick.r - base * 0.012f, subLabelPaint)
            // For sticks, selected holds "MOVE" or "LOOK", which matches stick.label.
            if (editMode && selected == stick.label) drawHighlight(stick.cx, stick.cy, stick.r)
        }

        // ── D-pad ───────────────────────────────────────────────────────────
        val dp = layout.dpad
        val cornerR = base * 0.012f
        /**
         * Each arm is paired with the button slot applyDpad sets for it: up 12, down 13, left 14,
         * right 15.
         */
        val arms = listOf(
            Triple(dp.up, 12, "▲"),
            Triple(dp.down, 13, "▼"),
            Triple(dp.left, 14, "◄"),
            Triple(dp.right, 15, "►"),
        )
        labelPaint.textSize = base * 0.028f
        for ((arm, bIdx, glyph) in arms) {
            // Reads the shared buttons array, so the drawing reflects the last handled touch
            // event.
            val down = buttons[bIdx].toInt() != 0
            fillPaint.color = if (down) Color.argb(alpha(175), 96, 215, 170) else Color.argb(alpha(58), 180, 205, 235)
            canvas.drawRoundRect(arm, cornerR, cornerR, fillPaint)
            strokePaint.color = if (down) Color.argb(alpha(220), 230, 255, 240) else Color.argb(alpha(105), 200, 220, 245)
            canvas.drawRoundRect(arm, cornerR, cornerR, strokePaint)
            canvas.drawText(glyph, arm.centerX(), arm.centerY() + labelPaint.textSize * 0.34f, labelPaint)
        }
        if (editMode && selected == "dpad") drawHighlight(dp.cx, dp.cy, dp.arm)

        // ── Face buttons + system pills ─────────────────────────────────────
        for (cb in layout.circles) {
            // Pressed state comes from the bound index, so two controls bound to the same index
            // light up together.
            val down = buttons[cb.idx].toInt() != 0
            val baseAlpha = if (down) 190 else 68
            fillPaint.color = rgbWithAlpha(alpha(baseAlpha), cb.tintRgb)
            canvas.drawCircle(cb.cx, cb.cy, cb.r, fillPaint)
            strokePaint.color = rgbWithAlpha(alpha(if (down) 245 else 155), cb.tintRgb)
            canvas.drawCircle(cb.cx, cb.cy, cb.r, strokePaint)
            // Label size follows the radius; the 0.35 factor moves the baseline down so the text
            // sits roughly centred.
            labelPaint.textSize = cb.r * 0.72f
            canvas.drawText(cb.label, cb.cx, cb.cy + labelPaint.textSize * 0.35f, labelPaint)
            if (editMode && selected == cb.label) drawHighlight(cb.cx, cb.cy, cb.r)
        }
        for (pb in layout.pills) {
            val down = buttons[pb.idx].toInt() != 0
            val rr = pb.rect.height() * 0.32f
            fillPaint.color = rgbWithAlpha(alpha(if (down) 190 else 65), pb.tintRgb)
            canvas.drawRoundRect(pb.rect, rr, rr, fillPaint)
            strokePaint.color = rgbWithAlpha(alpha(if (down) 245 else 145), pb.tintRgb)
            canvas.drawRoundRect(pb.rect, rr, rr, strokePaint)
            // Pills with a sub-label stack two lines of text; the others centre one larger line.
            if (pb.sub.isNotEmpty()) {
                labelPaint.textSize = pb.rect.height() * 0.4f
                subLabelPaint.textSize = pb.rect.height() * 0.24f
                canvas.drawText(pb.label, pb.rect.centerX(), pb.rect.centerY() - pb.rect.height() * 0.02f, labelPaint)
                canvas.drawText(pb.sub, pb.rect.centerX(), pb.rect.centerY() + pb.rect.height() * 0.32f, subLabelPaint)
            } else {
                labelPaint.textSize = pb.rect.height() * 0.42f
                canvas.drawText(pb.label, pb.rect.centerX(), pb.rect.centerY() + labelPaint.textSize * 0.35f, labelPaint)
            }
            // Pills get a rounded-rect highlight instead of drawHighlight's circle. The stroke
            // width is restored afterwards because strokePaint is shared.
            if (editMode && selected == pb.label) {
                strokePaint.color = Color.argb(255, 255, 255, 180); strokePaint.strokeWidth = 4f
                canvas.drawRoundRect(pb.rect, rr, rr, strokePaint)
                strokePaint.strokeWidth = 2.5f
            }
        }

        /**
         * The toolbar is drawn last so it lies above the controls.
         */
        if (editMode) drawToolbar(canvas)
        canvasForHighlight = null
    }

    private var canvasForHighlight: Canvas? = null
    /**
     * Draws a ring 8 px outside the radius. It draws nothing outside onDraw, because
     * canvasForHighlight is null then.
     */
    private fun drawHighlight(cx: Float, cy: Float, r: Float) {
        strokePaint.color = Color.argb(255, 255, 255, 180)
        strokePaint.strokeWidth = 4f
        canvasForHighlight?.drawCircle(cx, cy, r + 8f, strokePaint)
        strokePaint.strokeWidth = 2.5f
    }

    /**
     * Lays the nine cells out as one centred row, and onTouchEvent hit-tests the same rects. Cells
     * are 3.8% of the width with 0.4% gaps, so the row spans 37.4% and starts at 31.3%. Height is
     * 5.2% of the view height capped at 64 px, and the top sits at 8.5%.
     */
    private fun toolbarRects(): List<RectF> {
        val w = width.toFloat()
        val cellW = w * 0.038f
        val cellH = minOf(height * 0.052f, 64f)
        val gap = w * 0.004f
        val total = cellW * toolbarActions.size + gap * (toolbarActions.size - 1)
        val startX = (w - total) * 0.5f
        val top = height * 0.085f
        return toolbarActions.mapIndexed { i, _ ->
            val x = startX + i * (cellW + gap)
            RectF(x, top, x + cellW, top + cellH)
        }
    }

    private fun drawToolbar(canvas: Canvas) {
        val rects = toolbarRects()
        for ((i, rect) in rects.withIndex()) {
            fillPaint.color = Color.argb(215, 16, 28, 44)
            canvas.drawRoundRect(rect, 12f, 12f, fillPaint)
            strokePaint.color = Color.argb(200, 180, 210, 255)
            canvas.drawRoundRect(rect, 12f, 12f, strokePaint)
            labelPaint.textSize = rect.height() * 0.36f
            canvas.drawText(toolbarActions[i], rect.centerX(), rect.centerY() + labelPaint.textSize * 0.34f, labelPaint)
        }
        // Tiny helper text so the user knows what to do.
        val sel = selected
        // MOVE, LOOK and dpad have no binding entry, so their hint shows BIND=-.
        val hint = if (sel == null) "TAP A CONTROL TO SELECT  •  DRAG TO MOVE" else "SELECTED: $sel  •  BIND=${bindings[sel] ?: "-"}"
        labelPaint.textSize = minOf(width, height) * 0.022f
        // Placed just below the toolbar row.
        canvas.drawText(hint, width * 0.5f, rects[0].bottom + labelPaint.textSize * 1.4f, labelPaint)
    }

    // ── Hit-testing ─────────────────────────────────────────────────────────

    private fun classify(x: Float, y: Float): String? {
        // Tests in a fixed order and returns the first hit: pills with a 14 px margin, circles
        // within 1.28 r, the D-pad square, then sticks within 1.25 r. Where zones overlap, the
        // earlier kind wins.
        val layout = getLayout(width, height)
        for (pb in layout.pills) {
            if (x >= pb.rect.left - 14 && x <= pb.rect.right + 14 && y >= pb.rect.top - 14 && y <= pb.rect.bottom + 14) return pb.label
        }
        for (cb in layout.circles) {
            if (hypot(x - cb.cx, y - cb.cy) <= cb.r * 1.28f) return cb.label
        }
        if (layout.dpad.hitRect.contains(x, y)) return "dpad"
        for (stick in layout.sticks) {
            if (hypot(x - stick.cx, y - stick.cy) <= stick.r * 1.25f) {
                // The result is a label, not a positions key. selected and onDraw compare against
                // labels too; the editor looks the stick up in positions through posKey.
                return if (stick.ax == 0) "MOVE" else "LOOK"
            }
        }
        // Null means the point hit no control.
        return null
    }

    // positions keys the sticks in lower case ("move", "look"); every other label is its own key.
    private fun posKey(id: String) = if (id == "MOVE" || id == "LOOK") id.lowercase() else id

    /**
     * Directions come from the finger's offset from the pad centre, not from which arm rectangle
     * it touches. Inside the dead radius (thick * 0.28, about 16.9 px at base 1080) nothing is
     * pressed. Beyond it each axis is tested separately, so (20, 5) presses only right and (20,
     * -20) presses right and up.
     */
    private fun applyDpad(x: Float, y: Float, dp: DpadLayout) {
        val ox = x - dp.cx
        val oy = y - dp.cy
        val deadR = dp.thick * 0.28f
        if (hypot(ox, oy) < deadR) return
        if (oy < -deadR) buttons[12] = 1
        if (oy > deadR) buttons[13] = 1
        if (ox < -deadR) buttons[14] = 1
        if (ox > deadR) buttons[15] = 1
    }

    // ── Edit-mode helpers ───────────────────────────────────────────────────

    private fun toolbarAction(action: String) {
        // Names not listed here do nothing. The caller invalidates after every action.
        when (action) {
            "DONE" -> { editMode = false; return }
            "BIND" -> {
                // Step the selected control to the next guest index (0..15).
                val sel = selected
                // Sticks and the D-pad are not in rebindable, so BIND does nothing while one of
                // them is selected.
                if (sel != null && sel in rebindable) {
                    val current = bindings[sel] ?: 0
                    // Wraps after 15, so a binding of 15 steps to 0.
                    bindings[sel] = (current + 1) % 16
                    configVersion++
                    cachedLayout = null
                    invalidate()
                }
                return
            }
            "RESET" -> { resetToDefault(); return }
            "PRESET" -> {
                val list = listOf("DEFAULT", "COMPACT", "LEFT", "RIGHT")
                // Cycles DEFAULT → COMPACT → LEFT → RIGHT → DEFAULT. A name not in the list, such
                // as CUSTOM, counts as index 0, so the next tap applies COMPACT.
                val i = list.indexOf(presetName).coerceAtLeast(0)
                applyPreset(list[(i + 1) % list.size])
                return
            }
            "S+" -> { scale = (scale + 0.1f).coerceIn(0.6f, 1.6f); configVersion++; cachedLayout = null; invalidate(); return }
            "S-" -> { scale = (scale - 0.1f).coerceIn(0.6f, 1.6f); configVersion++; cachedLayout = null; invalidate(); return }
            "O+" -> { opacity = (opacity + 0.1f).coerceIn(0.25f, 1f); configVersion++; cachedLayout = null; invalidate(); return }
            "O-" -> { opacity = (opacity - 0.1f).coerceIn(0.25f, 1f); configVersion++; cachedLayout = null; invalidate(); return }
            "SEL" -> { selected = null; return }
        }
    }

    // ── Touch input ─────────────────────────────────────────────────────────

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are not consumed until the view has a size.
        if (width <= 0 || height <= 0) return false

        if (editMode) {
            // Edit-mode interaction: never feed the game.
            val x = event.getX(event.actionIndex); val y = event.getY(event.actionIndex)
            // For ACTION_MOVE the action index is 0, so a drag follows the first pointer.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    // Toolbar hit?
                    val hitToolbar = toolbarRects().indexOfFirst { it.contains(x, y) }
                    // The toolbar is checked before controls, so a control dragged under the
                    // toolbar cannot be selected there.
                    if (hitToolbar >= 0) {
                        toolbarAction(toolbarActions[hitToolbar])
                        invalidate(); return true
                    }
                    // A tap on empty space keeps the current selection.
                    val id = classify(x, y)
                    if (id != null) {
                        selected = id
                        // posKey maps MOVE/LOOK to the lowercase keys used in positions; without
                        // it the lookup returns null and the stick cannot be dragged.
                        val p = positions[posKey(id)]; if (p != null) {
                            dragging = true
                            // Drag offset: how far the finger sits off the
                            // control's current position so dragging feels natural.
                            dragDx = p.first - (x / width)
                            // A control at nx 0.50 touched at 0.48 of the width gives dragDx 0.02,
                            // which keeps that gap during the drag.
                            dragDy = p.second - (y / height)
                        }
                        invalidate()
                    }
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging && selected != null) {
                        // Clamped to the same 0.02..0.98 range applyConfig uses, so loaded and
                        // dragged positions share one range.
                        val nx = (x / width + dragDx).coerceIn(0.02f, 0.98f)
                        val ny = (y / height + dragDy).coerceIn(0.02f, 0.98f)
                        positions[posKey(selected!!)] = nx to ny
                        // Any drag, however small, marks the layout CUSTOM.
                        presetName = "CUSTOM"
                        configVersion++
                        cachedLayout = null
                        invalidate()
                    }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Ends the drag but keeps the selection, so BIND and the other actions still
                    // apply to it.
                    dragging = false; return true
                }
            }
            // Other actions, such as a second finger lifting, are consumed with no effect.
            return true
        }

        // Gameplay touch handling
        val layout = getLayout(width, height)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val pi = event.actionIndex
                val id = event.getPointerId(pi)
                val x = event.getX(pi)
                val y = event.getY(pi)
                // Stores the touch-down point as the stick origin, so a stick deflects from where
                // the finger landed, not from its drawn centre.
                val key = classify(x, y)
                // A miss with no other pointers held returns false, so the view does not claim
                // that gesture; a miss while others are held is ignored.
                if (key != null) active[id] = Pointer(key, x, y)
                else if (active.isEmpty()) return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                val releasedIdx = event.actionIndex
                val releasedId = event.getPointerId(releasedIdx)
                // The lifted pointer sits at actionIndex. Removing it before the rebuild below
                // releases its control in this same report.
                active.remove(releasedId)
                // A cancel ends the whole gesture, so every pointer is dropped.
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) active.clear()
            }
        }

        // State is rebuilt from the active pointers on every event rather than updated step by
        // step, so a removed pointer's input disappears just by being absent.
        axes.fill(0f)
        buttons.fill(0)

        for ((pid, p) in active) {
            val pi = event.findPointerIndex(pid)
            // A tracked pointer missing from this event is skipped for this report but stays in
            // active.
            if (pi < 0) continue
            val x = event.getX(pi)
            val y = event.getY(pi)
            val relX = x - p.startX
            val relY = y - p.startY

            when (p.key) {
                "MOVE", "LOOK" -> {
                    val dist = hypot(relX, relY)
                    // clamp limits travel to a circle of radius deflectionPx. With deflection
                    // 83.7, a drag of (100, 0) gives factor 0.837 and nx = 1. A drag of (30, -40)
                    // has distance 50 and stays unclamped, giving nx ≈ 0.358 and ny ≈ 0.478.
                    val clamp = if (dist > layout.deflectionPx && dist > 0f) layout.deflectionPx / dist else 1f
                    val nx = (relX * clamp / layout.deflectionPx).coerceIn(-1f, 1f)
                    val ny = (-relY * clamp / layout.deflectionPx).coerceIn(-1f, 1f)
                    if (p.key == "MOVE") { axes[0] = nx; axes[1] = ny } else { axes[2] = nx; axes[3] = ny }
                }
                "dpad" -> applyDpad(x, y, layout.dpad)
                else -> {
                    // Dispatch to the binding table.
                    val guestIdx = bindings[p.key]
                    // A pointer keeps writing its bound index while held, even after sliding off
                    // its control.
                    if (guestIdx != null) buttons[guestIdx] = 1
                }
            }
        }

        // Copies shield the listener from the next event's fill; invalidate then redraws the knobs
        // and pressed states.
        listener?.onControls(axes.copyOf(), buttons.copyOf())
        invalidate()
        return true
    }
}
