package helpers

import android.app.Activity
import android.content.Context
import app.listpin.PinStore
import dev.valvitix.prototype.GrnApplication

object Helpers {

    /**
     * The list PIN store the application holds (prefs `list_pins`). An activity's own application is
     * asked first: in demonstration mode its applicationContext is the PrefixedContext.
     */
    @JvmStatic
    fun pinStoreOf(context: Context): PinStore =
        (((context as? Activity)?.application ?: context.applicationContext) as GrnApplication).pinStore
}
