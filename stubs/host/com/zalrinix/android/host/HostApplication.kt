// Host-side Application for runs under Robolectric (named in robolectric.properties): it registers
// the AndroidKeyStore stand-in, anew for each sandbox since each has its own class loader.
package com.zalrinix.android.host

import android.app.Application
import java.security.Security

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(AndroidKeyStoreStandIn())
    }
}
