package yd

/**
 * Lazy values for the plug-in classes.
 */
object j_2 {
    fun <T> a(initializer: () -> T): Lazy<T> = lazy(initializer)
}
