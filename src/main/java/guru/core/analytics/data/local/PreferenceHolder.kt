/*
 * Base for classes whose properties live in one SharedPreferences file, each declared as a
 * delegate from bind and tied to one key. Reads choose the getter by the declared KClass, while
 * writes choose the putter by the value's runtime type.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Properties kept in the SharedPreferences of the given name.
 */
open class PreferenceHolder(context: Context, name: String) {
    val sharedPreferencesDirectly: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Reads and writes [key]; an unset key reads as [default], and null removes it.
     */
    protected fun <T : Any> bind(type: KClass<T>, key: String, default: () -> T?) =
        object : ReadWriteProperty<PreferenceHolder, T?> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? =
                with(sharedPreferencesDirectly) {
                    // Checked first because the typed getters return false, 0 or null for an
                    // absent key; default() runs again on every read of an unset key.
                    if (!contains(key)) return default()
                    when (type) {
                        Boolean::class -> getBoolean(key, false)
                        Int::class -> getInt(key, 0)
                        Long::class -> getLong(key, 0L)
                        else -> getString(key, null)
                    } as T?
                }

            override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
                // The first apply is Kotlin's scope function and returns the editor; the final
                // apply() is the editor's own, which updates memory at once and disk later, so a
                // read right after sees the new value.
                sharedPreferencesDirectly.edit().apply {
                    when (value) {
                        // Writing null deletes the key, so the next read returns default() again.
                        null -> remove(key)
                        is Boolean -> putBoolean(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        else -> putString(key, value.toString())
                    }
                }.apply()
            }
        }
}
