/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which is not rebuilt here: only the
 * static calls that GameSurfaceView makes. It keeps the surface it is handed and its size.
 */
package org.libsdl.app;

import android.view.Surface;

public class SDLActivity {
    public static Surface surface;
    public static int width;
    public static int height;

    public static void bootstrap() {
    }

    public static void setSurfaceOnly(Surface s) {
        surface = s;
    }

    public static void surfaceReady(Surface s, int w, int h) {
        surface = s;
        width = w;
        height = h;
    }
}
