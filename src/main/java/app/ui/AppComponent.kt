package app.ui

import app.listeners.ResultSupplier
import dev.valvitix.prototype.GrnApplication

/** Holds an application-scoped service that is created on first use. */
class AppComponent(val app: GrnApplication) {

    /**
     * Created on first read and reused; lazy's default mode synchronises that creation.
     */
    val service: ResultSupplier by lazy {
        ResultSupplier(11, this)
    }
}
