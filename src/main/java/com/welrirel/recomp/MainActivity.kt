/*
 * Runs the launcher screen that turns a disc image into a playable game folder and then hands the
 * screen to the game. Import copies the picked document into the cache, checks it with Xdvdfs and
 * extracts it into filesDir/game on a worker thread, reporting progress in the status line. Each
 * setting button cycles a value stored in the "settings" preferences, and startGame reads those
 * values into GameSurfaceView. startGame also layers a TouchControlsView over the game, whose
 * input goes to NativeBridge, and polls the native status each second. After that, Back toggles
 * the controls editor and every pause saves the edited layout.
 */
package com.welrirel.recomp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

class MainActivity : Activity() {

    private companion object {
        /**
         * Request code of the picker; onActivityResult ignores results carrying any other code.
         */
        const val PICK_ISO = 1
    }

    private lateinit var launcherPanel: View
    private lateinit var status: TextView
    private lateinit var surfaceContainer: FrameLayout
    private lateinit var gameView: GameSurfaceView
    /**
     * Null until startGame runs; it decides what Back does and whether onPause saves a layout.
     */
    private var controls: TouchControlsView? = null
    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    private val gameDir by lazy { File(filesDir, "game") }
    /**
     * Handed to native code in onCreate; exportLogs shares this file once it has content.
     */
    private val logFile by lazy { File(filesDir, "native.log") }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself after every run, so one post from startGame keeps the status refreshing once
     * a second.
     */
    private val statusRunnable = object : Runnable {
        override fun run() {
            status.text = NativeBridge.nativeStatus()
            mainHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        launcherPanel = findViewById(R.id.launcherPanel)
        status = findViewById(R.id.status)
        surfaceContainer = findViewById(R.id.surfaceContainer)
        // The layout must put the game view first in the container; the cast throws otherwise, and
        // the overlay added later sits above it.
        gameView = surfaceContainer.getChildAt(0) as GameSurfaceView
        NativeBridge.nativeSetLogFile(logFile.absolutePath)
        status.text = if (hasGame()) "Game ready" else "No game imported"

        // Each setting shows "Name: value"; a tap steps to the next value, the first is the default.
        setting(R.id.driverButton, "Driver", "driver", "custom", "vulkan")
        setting(R.id.scaleButton, "Scale", "scale", "1x", "2x")
        setting(R.id.upscaleButton, "Upscale", "upscale", "lanczos", "bilinear")
        setting(R.id.fxaaButton, "FXAA", "fxaa", "on", "off")
        setting(R.id.perfButton, "Perf mode", "perf", "on", "off")

        findViewById<Button>(R.id.importButton).setOnClickListener {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            startActivityForResult(pick, PICK_ISO)
        }
        findViewById<Button>(R.id.startButton).setOnClickListener { startGame() }
        findViewById<Button>(R.id.exportLogsButton).setOnClickListener { exportLogs() }
    }

    private fun hasGame() = File(gameDir, "default.xex").exists()

    /**
     * Falls back to the default both for a missing key and for a stored null.
     */
    private fun value(key: String, default: String) = prefs.getString(key, default) ?: default

    /**
     * values[0] is the default. A tap finds the current value and takes the next one, wrapping:
     * with "2x" stored, index 1 gives (1 + 1) % 2 = 0, so "1x". A stored value not in the list
     * gives index -1 and so steps to values[0].
     */
    private fun setting(id: Int, name: String, key: String, vararg values: String) {
        val button = findViewById<Button>(id)
        button.text = "$name: ${value(key, values[0])}"
        button.setOnClickListener {
            val next = values[(values.indexOf(value(key, values[0])) + 1) % values.size]
            prefs.edit().putString(key, next).apply()
            button.text = "$name: $next"
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Cancelling the picker, another request code or a result without a Uri leaves the status
        // as it was.
        if (requestCode != PICK_ISO || resultCode != RESULT_OK || uri == null) return
        status.text = "Importing..."
        // Copying and extracting block, so they run off the main thread, and every status change
        // is posted back with runOnUiThread.
        thread {
            // Xdvdfs reads a File, so the picked document is copied to the cache first.
            val copy = File(cacheDir, "import.iso")
            val result = try {
                // Any exception here or in Xdvdfs reaches the catch below and becomes an "Import
                // failed" status.
                contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                // The old game folder is deleted only after the image proves to hold default.xex,
                // so a wrong image leaves the previous game playable.
                Xdvdfs(copy).use { iso ->
                    if (iso.find("default.xex") == null) {
                        "Import failed: no default.xex in this image"
                    } else {
                        // Clearing first keeps files of an earlier game from mixing with the new
                        // one.
                        gameDir.deleteRecursively()
                        var count = 0
                        // The last total reported is kept for the final "Game imported" message.
                        iso.extractAll(gameDir) { done, total, bytesDone, bytesTotal ->
                            count = total
                            runOnUiThread {
                                // shr 20 gives whole MiB rounded down: 1,500,000 bytes shows as 1,
                                // and small files show 0/0 MB.
                                status.text = "Extracting $done/$total files, ${bytesDone shr 20}/${bytesTotal shr 20} MB"
                            }
                        }
                        "Game imported: $count files"
                    }
                }
            } catch (e: Exception) {
                "Import failed: ${e.message}"
            } finally {
                // Runs on success and failure alike, so the cache never keeps import.iso.
                copy.delete()
            }
            runOnUiThread { status.text = result }
        }
    }

    private fun startGame() {
        if (!hasGame()) {
            status.text = "No game imported: import an ISO first"
            return
        }
        gameView.setGameRoot(gameDir.absolutePath)
        // The resolution is always "720p". Scale "2x" loses its suffix and becomes the integer 2,
        // and FXAA and perf mode become booleans.
        gameView.setRenderConfig(
            value("driver", "custom"), "720p", value("scale", "1x").removeSuffix("x").toInt(),
            value("upscale", "lanczos"), value("fxaa", "on") == "on", value("perf", "on") == "on",
        )
        // Restores the layout saved by onPause; null on the first run.
        val overlay = TouchControlsView(this, prefs.getString("controls", null))
        overlay.listener = TouchControlsView.Listener { axes, buttons -> NativeBridge.nativeSetControls(axes, buttons) }
        // Added after the game view, so it becomes child 1 and draws on top.
        surfaceContainer.addView(overlay)
        controls = overlay
        launcherPanel.visibility = View.GONE
        surfaceContainer.visibility = View.VISIBLE
        mainHandler.post(statusRunnable)
    }

    private fun exportLogs() {
        // File.length also gives 0 when the file does not exist yet.
        if (logFile.length() == 0L) {
            status.text = "No log yet: start the game first"
            return
        }
        // getUriForFile throws unless the authority matches a FileProvider the app declares and
        // the file lies under one of its configured paths.
        val uri = FileProvider.getUriForFile(this, "com.welrirel.recomp.fileprovider", logFile)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Export logs"))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // In game, Back opens and closes the touch controls editor.
        val overlay = controls
        // Before a game starts, controls is null and Back does its default, which finishes the
        // activity.
        if (overlay != null) overlay.editMode = !overlay.editMode else super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Saved on every pause, so a layout edited in game survives a restart. Nothing is saved
        // before a game has been started.
        controls?.let { prefs.edit().putString("controls", it.exportConfig().toString()).apply() }
    }
}
