/*
 * Plain, non-serializable holder of version name, code, APK URL, force flag and message.
 */
package app.rennelia

data class AppVersion(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val force: Boolean,
    val message: String,
)
