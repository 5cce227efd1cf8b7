/*
 * Declares the JNI entry points into the native library as one singleton. The library is loaded in
 * the object's initializer, so the first access to NativeBridge loads it before any external
 * function runs.
 */
package com.welrirel.recomp

object NativeBridge {
    init {
        System.loadLibrary("welrirel-android")
    }

    external fun nativeInit(gameRoot: String, width: Int, height: Int): Int
    external fun nativeInitWithConfig(
        gameRoot: String,
        resScale: Int,
        upscaleMode: String,
        fxaa: Boolean,
        perfMode: Boolean
    ): Int
    /**
     * Argument order and types must match the native JNI signature; GameSurfaceView passes its
     * normalized config here and treats a return of 1 as success.
     */
    external fun nativeInitCustom(
        gameRoot: String,
        driverMode: String,
        internalRes: String,
        vkScale: Int,
        upscaleMode: String,
        fxaa: Boolean,
        perfMode: Boolean
    ): Int
    external fun nativeResize(width: Int, height: Int)
    external fun nativeFrame(): Int
    external fun nativeSubmitCmds(buffer: ByteArray): Int
    external fun nativeSetControls(axes: FloatArray, buttons: ByteArray)
    external fun nativeStatus(): String
    external fun nativeSetInternalResolution(preset: String): Boolean
    external fun nativeSetUpscaleMode(upscaleMode: String): Boolean
    external fun nativeGetPresentCount(): Long
    external fun nativeHleImportCount(): Int
    external fun nativeRender()
    external fun nativeSetLogFile(path: String)
    external fun nativeShutdown()
}
