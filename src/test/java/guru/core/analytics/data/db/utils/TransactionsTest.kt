/*
 * Checks how runInTransactionEx turns a block's TransactionResult into an RxJava Maybe. SUCCESS
 * with a value emits it, SUCCESS with null or IGNORE completes empty, and ERROR fails with a
 * DatabaseException whose cause is the given exception.
 */
package guru.core.analytics.data.db.utils

import androidx.room.Room
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransactionsTest {
    @Test
    fun eachBehaviourEndsTheMaybeItsWay() {
        // An in-memory Room database that allows main-thread queries, so the transactions run on
        // the test thread.
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), GuruAnalyticsDatabase::class.java)
            .allowMainThreadQueries().build()
        db.runInTransactionEx({ TransactionResult(7, ResultBehavior.SUCCESS) }).test().assertResult(7)
        db.runInTransactionEx({ TransactionResult<Int>(null, ResultBehavior.SUCCESS) }).test().assertResult()
        db.runInTransactionEx({ TransactionResult(7, ResultBehavior.IGNORE) }).test().assertResult()
        val cause = IllegalStateException("disk full")
        db.runInTransactionEx({ TransactionResult(7, ResultBehavior.ERROR, cause) }).test()
            .assertError { it is DatabaseException && it.cause === cause }
    }
}
