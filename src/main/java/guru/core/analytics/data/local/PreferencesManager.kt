/*
 * Keeps this app's analytics state in the preference store named guru_analytics, through a single
 * shared instance built from the application context. Most properties delegate to bind with a
 * stored key and a default supplier. The foreground-duration total is also read and written
 * straight through sharedPreferencesDirectly under the same key that totalDurationFgEventValue
 * binds.
 */
package guru.core.analytics.data.local

import android.content.Context

class PreferencesManager private constructor(context: Context) :
    PreferenceHolder(context, NAME) {
    companion object {

        private const val NAME = "guru_analytics"

        const val KEY_TOTAL_DURATION_FG_EVENT = "total_duration_fg_event"

        /**
         * Volatile lets a thread that skips the lock still see the instance once another thread
         * has assigned it.
         */
        @Volatile
        private var cachedInstance: PreferencesManager? = null

        /**
         * Checks twice, outside and inside the lock, so concurrent first calls build only one
         * instance; later calls return the cached one.
         */
        fun getInstance(context: Context): PreferencesManager {
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: run {
                    // Keeping the application context stops the singleton from holding on to the
                    // caller's Activity or other short-lived context.
                    PreferencesManager(context.applicationContext).also {
                        cachedInstance = it
                    }
                }
            }
        }
    }

    private fun getLongDirectly(key: String, default: Long = 0L): Long =
        sharedPreferencesDirectly.getLong(key, default)

    /**
     * commit blocks the calling thread until the write finishes.
     */
    private fun setLongDirectly(key: String, value: Long) {
        // Sử dụng commit() thay vì apply() để đảm bảo data được write synchronously
        // vào disk. Điều này đảm bảo ghi xuống disk ngay lập tức
        sharedPreferencesDirectly.edit().putLong(key, value).commit()
    }

    var isFirstOpen: Boolean? by bind(Boolean::class, "is_first_open") { true }
    var eventCountAll: Int? by bind(Int::class, "event_count_all") { 0 }
    var eventCountDeleted: Int? by bind(Int::class, "event_count_deleted") { 0 }
    var eventCountUploaded: Int? by bind(Int::class, "event_count_uploaded") { 0 }
    /**
     * The stored key differs from the property name; renaming the key would stop reading values
     * already saved.
     */
    var uploadEventBaseUrl: String? by bind(String::class, "update_event_base_url") { "" }

    /**
     * Shares its key with totalDurationFgEvent, so a write through either is read back by the
     * other.
     */
    var totalDurationFgEventValue: Long? by bind(Long::class, KEY_TOTAL_DURATION_FG_EVENT) { 0L }

    // Đọc/ghi trực tiếp qua sharedPreferencesDirectly, lỗi khi đọc trả về 0
    var totalDurationFgEvent: Long
        get() = runCatching {
            getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, 0L)
        }.getOrDefault(0L)
        set(value) {
            setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, value)
        }
    var hostAddressJson: String? by bind(String::class, "host_address") { "" }
    var uploadIpAddressList: String? by bind(String::class, "upload_ip_address") { "" }

    var useCompositeDns: Boolean? by bind(Boolean::class, "use_composite_dns") { false }
    var dnsMode: Int? by bind(Int::class, "dns_mode") { 0 }
    var firebaseId: String? by bind(String::class, "firebase_id") { "" }
    var userId: String? by bind(String::class, "user_id") { "" }
    var adjustId: String? by bind(String::class, "adjust_id") { "" }
    var appsflyerId: String? by bind(String::class, "appsflyer_id") { "" }
    var deviceId: String? by bind(String::class, "device_id") { "" }
    var adId: String? by bind(String::class, "ad_id") { "" }
    var sessionDate: String? by bind(String::class, "session_date") { "" }
    var sessionCount: Int? by bind(Int::class, "session_count") { 0 }

    // Lưu phiên bản SDK hiện tại trong SharedPreferences
    var guruSdkVersion: String? by bind(String::class, "guru_sdk_version") { "" }
}
