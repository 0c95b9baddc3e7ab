package tech.renrador.mobile

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/** The application: React Native creates the native modules of its package. */
class MainApplication : Application(), ReactApplication {
    private val host = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(SmsGatewayPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
