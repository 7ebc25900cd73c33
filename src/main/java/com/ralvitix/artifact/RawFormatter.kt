package com.ralvitix.artifact

import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * One record a line: the message alone.
 */
class RawFormatter : Formatter() {
    override fun format(record: LogRecord): String = "${formatMessage(record)}\n"
}
