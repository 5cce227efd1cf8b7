/*
 * Runs the native renderer on this view's surface and drives its frame loop. The view registers
 * itself as its own SurfaceHolder callback. When the surface appears it bootstraps SDL, hands SDL
 * the surface, initializes native code with the stored settings and starts a main-thread loop that
 * calls nativeFrame. setGameRoot and setRenderConfig must be called before the surface is created,
 * because surfaceCreated reads those fields once and does nothing without a root.
 */
package com.welrirel.recomp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.libsdl.app.SDLActivity

class GameSurfaceView(context: Context, attrs: AttributeSet) :
    SurfaceView(context, attrs), SurfaceHolder.Callback {

    private var gameRoot: String? = null
    /**
     * Set only when nativeInitCustom returns 1 and cleared on destroy, so nativeFrame is never
     * called before a successful init or after shutdown.
     */
    private var initialized = false
    private var driverMode = "custom"
    private var internalRes = "720p"
    private var vkScale = 1
    private var upscaleMode = "lanczos"
    private var fxaa = true
    private var perfMode = true
    private val mainHandler = Handler(Looper.getMainLooper())

    private val frameRunnable = object : Runnable {
        override fun run() {
            if (initialized) NativeBridge.nativeFrame()
            // Reposts itself every 16 ms on the main looper even when init failed, so the loop
            // keeps going until surfaceDestroyed removes it.
            mainHandler.postDelayed(this, 16L)
        }
    }

    init {
        holder.addCallback(this)
    }

    fun setGameRoot(path: String) {
        gameRoot = path
    }

    fun setRenderConfig(
        driver: String,
        resPreset: String,
        scale: Int,
        upscale: String,
        enableFxaa: Boolean,
        enablePerfMode: Boolean,
    ) {
        // Inputs are normalized: any driver but "vulkan" becomes "custom", a scale of 0 becomes 1
        // and 3 becomes 2, and any upscale but "bilinear" becomes "lanczos"; resPreset is stored
        // as given.
        driverMode = if (driver == "vulkan") "vulkan" else "custom"
        internalRes = resPreset
        vkScale = scale.coerceIn(1, 2)
        upscaleMode = if (upscale == "bilinear") "bilinear" else "lanczos"
        fxaa = enableFxaa
        perfMode = enablePerfMode
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val root = gameRoot ?: return

        // A bootstrap failure is only logged; the surface handoff and native init still go ahead.
        try {
            SDLActivity.bootstrap()
            Log.d("GameSurfaceView", "SDL bootstrap ok")
        } catch (t: Throwable) {
            Log.e("GameSurfaceView", "SDL bootstrap failed: ${t.message}")
        }

        // Hand our surface to SDL before the native init
        SDLActivity.setSurfaceOnly(holder.surface)

        initialized = NativeBridge.nativeInitCustom(
            root, driverMode, internalRes, vkScale, upscaleMode, fxaa, perfMode,
        ) == 1
        Log.d(
            "GameSurfaceView",
            "nativeInitCustom(driver=$driverMode, res=$internalRes, vkScale=${vkScale}x, upscale=$upscaleMode, ${width}x${height}) -> $initialized"
        )

        // Notify SDL that the surface is ready with its current size
        try {
            SDLActivity.surfaceReady(holder.surface, width, height)
            Log.d("GameSurfaceView", "surfaceReady ok")
        } catch (t: Throwable) {
            Log.e("GameSurfaceView", "surfaceReady failed: ${t.message}")
        }

        mainHandler.post(frameRunnable)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        NativeBridge.nativeResize(width, height)
        try {
            SDLActivity.surfaceReady(holder.surface, width, height)
        } catch (t: Throwable) {
            Log.e("GameSurfaceView", "surfaceChanged failed: ${t.message}")
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Stopping the loop before nativeShutdown means no queued nativeFrame call can run after
        // shutdown.
        mainHandler.removeCallbacks(frameRunnable)
        NativeBridge.nativeShutdown()
        initialized = false
    }
}
