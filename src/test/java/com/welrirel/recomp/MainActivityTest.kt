/*
 * Drives MainActivity under Robolectric the way a user would, checking the results on screen, on
 * disk and in the shared log. import feeds a file Uri through the picker result and then polls
 * until the worker's last status appears. startGame writes a dummy default.xex and plays the
 * surface callbacks at 960x540 so the native side starts. Tests read the native status and log
 * texts by substring, so changes to those formats break them. Disc images come from
 * XdvdfsTest.writeImage.
 */
package com.welrirel.recomp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.welrirel.recomp.TouchControlsViewTest.Companion.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance per test, so each test starts with a fresh, fully set-up
     * activity; relaunch replaces it.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A getter rather than a stored value, so after relaunch every helper sees the new activity.
     */
    private val activity get() = controller.get()
    private val gameDir get() = File(activity.filesDir, "game")
    private val settingButtons =
        listOf(R.id.driverButton, R.id.scaleButton, R.id.upscaleButton, R.id.fxaaButton, R.id.perfButton)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Advances the main looper clock by one second, running the tasks due in that second,
     * including the status poll.
     */
    private fun idleSecond() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun relaunch() {
        // pause runs onPause, which saves the controls layout. Preferences and files stay in place
        // for the new activity within the same test.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Picks [file] in the file picker and waits for the worker; returns every status line shown. */
    private fun import(file: File): List<String> {
        val seen = ArrayList<String>()
        // Attached before the click so that "Importing..." and every progress line are recorded.
        activity.findViewById<TextView>(R.id.status).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { seen.add(s.toString()) }
        })
        click(R.id.importButton)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // receiveResult calls onActivityResult right away, so the status is already "Importing..."
        // when the loop starts. The loop cannot stop early on a "Game ready" left from launch. A
        // file: Uri is opened directly by the content resolver.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val deadline = System.currentTimeMillis() + 10_000
        // The worker posts its status updates to the main looper, so each pass sleeps to let it
        // run and then idles the looper to apply them. The loop fails after ten seconds.
        while (!text(R.id.status).let { it.startsWith("Game") || it.startsWith("Import failed") }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return seen
    }

    /** Starts the game with a default.xex in place and plays the platform's part for the surface. */
    private fun startGame(): TouchControlsView {
        // hasGame only checks that the file exists, so any content will do.
        File(gameDir, "default.xex").apply { parentFile!!.mkdirs(); writeText("xex") }
        click(R.id.startButton)
        val container = activity.findViewById<FrameLayout>(R.id.surfaceContainer)
        // No real surface exists under Robolectric, so the test calls the holder's callbacks
        // itself with a 960x540 size.
        val holder = shadowOf(container.getChildAt(0) as GameSurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, 960, 540) }
        idleSecond()
        // Index 1, because startGame adds the overlay after the game view.
        return container.getChildAt(1) as TouchControlsView
    }

    @Test
    fun launchShowsLauncherWithSettingLabels() {
        val labels = listOf(R.id.importButton) + settingButtons + listOf(R.id.startButton, R.id.exportLogsButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcherPanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.surfaceContainer).visibility)
        assertEquals("No game imported", text(R.id.status))
        assertEquals(
            listOf("Import ISO", "Driver: custom", "Scale: 1x", "Upscale: lanczos", "FXAA: on", "Perf mode: on", "Start", "Export logs"),
            labels.map(::text),
        )
        // The README's start command runs this test: it prints the launcher and writes its screenshot.
        println("Status: ${text(R.id.status)}\nButtons: ${labels.map(::text).joinToString(" | ")}")
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Written relative to the working directory; outputStream throws if the target folder is
        // missing.
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Outside the game Back leaves the app.
        activity.onBackPressed()
        // No game was started, so controls is null and Back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun importExtractsGoodImageIntoGameFolder() {
        val iso = File.createTempFile("good", ".iso")
        XdvdfsTest.writeImage(iso, "xex".toByteArray(), "nested".toByteArray())
        val seen = import(iso)
        // Two files under 1 MiB each give a final progress of 2/2 files and 0/0 MB.
        assertTrue(seen.toString(), "Extracting 2/2 files, 0/0 MB" in seen)
        assertEquals("Game imported: 2 files", text(R.id.status))
        assertEquals("xex", File(gameDir, "default.xex").readText())
        assertEquals("nested", File(gameDir, "media/data.bin").readText())
        // An empty cache shows the finally block removed import.iso.
        assertEquals(0, activity.cacheDir.list()!!.size)
    }

    @Test
    fun importOfWrongFilesLeavesGameFolder() {
        File(gameDir, "default.xex").apply { parentFile!!.mkdirs(); writeText("old") }
        val plain = File.createTempFile("plain", ".iso").apply { writeText("not a disc image") }
        import(plain)
        // A file with no XDVDFS header fails inside Xdvdfs, and the status carries that
        // exception's message.
        assertEquals("Import failed: XDVDFS partition not found (encrypted ISO?)", text(R.id.status))
        val noXex = File.createTempFile("noxex", ".iso")
        XdvdfsTest.writeImage(noXex, "xex".toByteArray(), "nested".toByteArray(), xexName = "other.xex")
        import(noXex)
        assertEquals("Import failed: no default.xex in this image", text(R.id.status))
        // After both failures the folder still holds only the old default.xex, with its old
        // content.
        assertEquals(listOf("default.xex"), gameDir.list()!!.toList())
        assertEquals("old", File(gameDir, "default.xex").readText())
        assertEquals(0, activity.cacheDir.list()!!.size)
    }

    @Test
    fun startRunsGameWithKeptSettings() {
        click(R.id.startButton)
        assertEquals("No game imported: import an ISO first", text(R.id.status))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcherPanel).visibility)

        // One tap moves every setting from its default to its second value; the relaunch proves
        // they are read back from preferences.
        settingButtons.forEach(::click)
        relaunch()
        assertEquals(
            listOf("Driver: vulkan", "Scale: 2x", "Upscale: bilinear", "FXAA: off", "Perf mode: off"),
            settingButtons.map(::text),
        )
        startGame()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launcherPanel).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.surfaceContainer).visibility)
        val status = text(R.id.status)
        assertTrue(status, status.startsWith("running frames="))
        // The status must report more than 30 frames after the one idled second.
        assertTrue(status, Regex("frames=(\\d+)").find(status)!!.groupValues[1].toInt() > 30)
        // Each changed setting must reach the native side, together with the faked surface size.
        assertTrue(status, "size=960x540 driver=vulkan res=720p scale=2x upscale=bilinear fxaa=off perf=off" in status)
    }

    @Test
    fun touchControlsFeedGameAndEditedLayoutSurvivesRestart() {
        val overlay = startGame()
        val w = overlay.width.toFloat()
        val h = overlay.height.toFloat()
        // The move stick sits at (0.135, 0.76) of the view. In TouchControlsViewTest, full
        // deflection is 46.5 px for a 600 px base. At the same ratio a 540 px height gives 41.85
        // px, so 20 px to the right reads as about 0.48.
        touch(overlay, MotionEvent.ACTION_DOWN, 0.135f * w, 0.76f * h)
        touch(overlay, MotionEvent.ACTION_MOVE, 0.135f * w + 20f, 0.76f * h)
        assertTrue(NativeBridge.nativeStatus(), "move=(0.48," in NativeBridge.nativeStatus())
        touch(overlay, MotionEvent.ACTION_UP, 0.135f * w + 20f, 0.76f * h)
        // The point TouchControlsViewTest uses for A (895, 387 at 1000x600). Both sticks read zero
        // again because the move touch has ended.
        touch(overlay, MotionEvent.ACTION_DOWN, 0.895f * w, 0.645f * h)
        assertTrue(NativeBridge.nativeStatus(), "move=(0.00,0.00) look=(0.00,0.00) buttons=[0]" in NativeBridge.nativeStatus())
        touch(overlay, MotionEvent.ACTION_UP, 0.895f * w, 0.645f * h)

        // Back opens the editor; dragging the LOOK stick moves it a tenth of the width.
        activity.onBackPressed()
        assertTrue(overlay.editMode)
        // Drags the look stick from 0.725 to 0.825 of the width; the saved position below must be
        // 0.825.
        touch(overlay, MotionEvent.ACTION_DOWN, 0.725f * w, 0.76f * h)
        touch(overlay, MotionEvent.ACTION_MOVE, 0.825f * w, 0.76f * h)
        touch(overlay, MotionEvent.ACTION_UP, 0.825f * w, 0.76f * h)
        activity.onBackPressed()
        assertFalse(overlay.editMode)

        // The relaunch pauses the activity, which saves the edited layout, and the new overlay is
        // built from it.
        relaunch()
        val saved = startGame().exportConfig()
        assertEquals("CUSTOM", saved.getString("preset"))
        assertEquals(0.825, saved.getJSONObject("pos").getJSONArray("look").getDouble(0), 1e-4)
    }

    @Test
    fun exportLogsSharesNativeLogThroughFileProvider() {
        click(R.id.exportLogsButton)
        assertEquals("No log yet: start the game first", text(R.id.status))
        // No activity is started when the log is still empty.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        startGame()
        click(R.id.exportLogsButton)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the share intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.welrirel.recomp.fileprovider/logs/native.log", uri.toString())
        // Reading through the content resolver shows the provider really serves the file.
        val log = activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // A fresh test has default preferences; the log writes the two booleans as 1.
        assertTrue(log, "init root=${gameDir.absolutePath} driver=custom res=720p scale=1x upscale=lanczos fxaa=1 perf=1 -> ok" in log)
        assertTrue(log, "resize 960x540" in log)
    }
}
