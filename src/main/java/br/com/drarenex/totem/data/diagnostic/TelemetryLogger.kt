/*
 * Queues log entries on a bounded channel and drains them in one background coroutine, which
 * appends each entry as a timestamped line to totem.log and rotates the file by size. log and
 * logError only enqueue, and also go to logcat when debug is set. Nothing reaches disk until start
 * runs the writer loop, and a failed write discards just that entry.
 */
package br.com.drarenex.totem.data.diagnostic

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Diagnostic logger. Entries are always written to files; when [debug] is set
 * they are also sent to logcat.
 *
 * Files live in `app.filesDir/telemetry/totem.log(.1)` with a simple size-based
 * rotation, by default 256 KB per file and two files retained.
 */
class TelemetryLogger(
    context: Context,
    private val maxBytes: Long = 256 * 1024,
    private val maxFiles: Int = 2,
    private val debug: Boolean = false,
) {
    private val dir = File(context.filesDir, "telemetry").apply { mkdirs() }
    private val current = File(dir, "totem.log")
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private data class Entry(val ts: Date, val tag: String, val msg: String)
    /**
     * Holds at most 256 pending entries. trySend fails without suspending when the buffer is full
     * or closed, and its result is ignored, so callers never block and extra entries are lost.
     */
    private val channel = Channel<Entry>(capacity = 256)

    /** Start the background writer coroutine. */
    fun start(scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) {
        scope.launch {
            for (entry in channel) {
                runCatching { write(entry) }
            }
        }
    }

    fun log(tag: String, message: String) {
        if (debug) Log.i(tag, message)
        channel.trySend(Entry(Date(), tag, message))
    }

    fun logError(tag: String, message: String, throwable: Throwable? = null) {
        // Folds the exception class and message into the text, e.g. "save failed :: IOException:
        // disk full"; the stack trace only goes to logcat.
        val full = if (throwable != null) "$message :: ${throwable.javaClass.simpleName}: ${throwable.message}" else message
        if (debug) Log.e(tag, full, throwable)
        channel.trySend(Entry(Date(), tag, full))
    }

    private fun write(entry: Entry) {
        // Size is checked before appending, so a file can pass maxBytes by one entry.
        if (current.exists() && current.length() >= maxBytes) rotate()
        val w = BufferedWriter(OutputStreamWriter(FileOutputStream(current, true), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
        w.appendLine()
        PrintWriter(w, false).use { out ->
            out.println("${timestampFormat.format(entry.ts)} [${entry.tag}] ${entry.msg}")
        }
    }

    private fun rotate() {
        // With the default maxFiles of 2 the loop is empty: totem.log.1 is deleted and totem.log
        // becomes totem.log.1. With 3, .2 is deleted, .1 moves to .2 and totem.log moves to .1.
        val oldest = File(dir, "totem.log.${maxFiles - 1}")
        if (oldest.exists()) oldest.delete()
        for (i in (maxFiles - 2) downTo 1) {
            val src = File(dir, "totem.log.$i")
            val dst = File(dir, "totem.log.${i + 1}")
            if (src.exists()) src.renameTo(dst)
        }
        current.renameTo(File(dir, "totem.log.1"))
    }
}
