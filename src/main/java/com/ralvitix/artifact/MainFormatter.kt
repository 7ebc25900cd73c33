package com.ralvitix.artifact

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * One record a line: the record's time, then its message.
 */
class MainFormatter : Formatter() {
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun format(record: LogRecord): String =
        "${timeFormat.format(Date(record.millis))} ${formatMessage(record)}\n"
}
