package helpers

import android.content.Context
import app.listpin.PinStore
import dev.valvitix.prototype.GrnApplication

object Helpers {

    /** The list PIN store the application holds (prefs `list_pins`). */
    @JvmStatic
    fun pinStoreOf(context: Context): PinStore = (context.applicationContext as GrnApplication).pinStore
}
