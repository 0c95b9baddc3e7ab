package tech.renrador.mobile

import com.facebook.react.ReactActivity

/** The launcher activity: it shows the JS component "main". */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "main"
}
