/*
 * A transaction's value, outcome kind and optional cause; DatabaseException carries a message and
 * a cause.
 */
package guru.core.analytics.data.db.utils

enum class ResultBehavior { SUCCESS, ERROR, IGNORE }

data class TransactionResult<T>(val value: T?, val behavior: ResultBehavior, val cause: Throwable? = null)

class DatabaseException(message: String, cause: Throwable?) : RuntimeException(message, cause)
