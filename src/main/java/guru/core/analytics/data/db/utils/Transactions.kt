/*
 * Runs the callback inside a Room transaction when the returned Maybe is subscribed, and maps its
 * TransactionResult to the outcome: SUCCESS emits any value, ERROR fails with a DatabaseException
 * wrapping the cause, and anything else completes empty.
 */
package guru.core.analytics.data.db.utils

import androidx.room.RoomDatabase
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import java.util.concurrent.Callable

@JvmOverloads
fun <T> RoomDatabase.runInTransactionEx(
    callback: () -> TransactionResult<T>,
    defaultValue: T? = null,
): Maybe<T> {
    return Maybe.create { source: MaybeEmitter<T> ->
        val callable = Callable {
            callback.invoke()
        }
        // A null result counts as SUCCESS with defaultValue, so with no default the subscriber
        // only sees completion.
        val result = runInTransaction(callable) ?: TransactionResult(defaultValue, ResultBehavior.SUCCESS)
        when (result.behavior) {
            ResultBehavior.SUCCESS -> {
                result.value?.apply { source.onSuccess(this) }
                source.onComplete()
            }

            ResultBehavior.ERROR -> {
                source.onError(DatabaseException("runInTransaction error!", result.cause))
            }

            else -> {
                source.onComplete()
            }
        }
    }
}
