package guru.core.analytics.handler

/**
 * Hands the library's codes to the caller's callback, once the caller has set one.
 */
class EventHandler private constructor() {
    @Volatile
    private var callback: ((code: Int, values: Map<String, Any>?) -> Unit)? = null

    val canCallback: Boolean
        get() = callback != null

    fun setEventHandlerCallback(callback: ((code: Int, values: Map<String, Any>?) -> Unit)?) {
        this.callback = callback
    }

    fun notifyEventHandler(code: Int, values: Map<String, Any>? = null) {
        callback?.invoke(code, values)
    }

    companion object {
        @JvmField
        val INSTANCE = EventHandler()
    }
}
