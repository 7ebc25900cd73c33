/*
 * Writes named, size-rotated text logs to files under an app-specific directory, using
 * java.util.logging. createLogger makes a FileHandler for each name and caches the Logger in
 * loggers, log queues messages for that cached logger, and clearLogger closes its handlers and
 * deletes its files. log and clearLogger only take effect on names that createLogger has added.
 */
package com.ralvitix.artifact

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.Logger

class OfflineLog(private val context: Context) {

    /**
     * A single worker thread writes messages in the order that log was called, off the caller's
     * thread.
     */
    private val deliverExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val loggers = HashMap<String, Logger>()
    /**
     * Computed once: external app storage when it is mounted and not removable, otherwise internal
     * storage, with the subdirectory created.
     */
    private val resolvedLogsDirectory: File by lazy {
        File(
            (if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() && !Environment.isExternalStorageRemovable()) {
                context.getExternalFilesDir(null)
            } else {
                context.filesDir
            }),
            LOGS_DIRECTORY,
        ).apply {
            mkdirs()
        }
    }

    private fun getLogger(logName: String): Logger? {
        return loggers[logName]
    }


    fun clearLogger(logName: String): Boolean {
        // Closes the logger's handlers first, which releases their files and lock.
        getLogger(logName)?.let { logger -> logger.handlers.forEach { logger.removeHandler(it); it.close() } }
        val root = resolvedLogsDirectory.path
        // Deletes every file whose name starts with logName, which covers the numbered files and
        // lock file that FileHandler creates.
        File(root).listFiles { _, name ->
            name.startsWith(logName)
        }?.forEach { it.delete() }

        loggers.remove(logName)
        return true
    }

    fun createLogger(
        logName: String, limit: Int, count: Int, useParentHandlers: Boolean = false, formatType: Int = 0
    ): Boolean {
        Log.d(TAG, "createLogger: $logName $limit $count ")

        val root = resolvedLogsDirectory.path
        val logPath = "$root/$logName"

        val existsLogger = getLogger(logName)
        // A name that is already cached keeps its first handler; a later call with a new limit or
        // count has no effect.
        if (existsLogger != null) {
            return true
        }

        val fmt: Formatter = when (formatType) {
            1 -> RawFormatter()
            else -> MainFormatter()
        }

        // Logger.getLogger returns the logger registered globally under this name, so the same
        // name shares a single instance.
        val logger = Logger.getLogger(logName)

        // FileHandler throws for bad input such as a negative limit, a count below 1 or an
        // unwritable path; that yields null, and the logger is still cached with no file handler.
        val fileHandler: FileHandler? = runCatching {
            FileHandler(logPath, limit, count, true)
        }.getOrNull()

        if (fileHandler != null) {
            fileHandler.formatter = fmt
            logger.useParentHandlers = useParentHandlers
            logger.addHandler(fileHandler)
        }

        loggers[logName] = logger
        return true
    }

    fun getLogRootDir(): String {
        return resolvedLogsDirectory.path
    }

    fun log(logName: String, msg: String): Boolean {
        getLogger(logName)?.let {
            // When no logger exists for the name, the message is dropped and true is still
            // returned.
            deliverExecutor.execute { it.log(defaultLevel, msg) }
        }
        return true
    }

    companion object {
        const val TAG = "OfflineLog"
        private const val LOGS_DIRECTORY = "guru/logs"
        /**
         * The level's value is above SEVERE, so loggers left at their default level do not filter
         * these messages out.
         */
        private val defaultLevel = object : Level("default", 2627, "app.guru.log") {}
    }
}
