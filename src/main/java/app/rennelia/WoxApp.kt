/*
 * On application start, initializes OneSignal with the id only when that id is not blank.
 */
package app.rennelia

import android.app.Application
import com.onesignal.OneSignal

class WoxApp: Application() {
    override fun onCreate() {
        super.onCreate()
        val id = ""
        if (id.isNotBlank()) OneSignal.initWithContext(this, id)
    }
}
