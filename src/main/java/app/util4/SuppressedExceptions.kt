/*
 * Looks up Throwable's public addSuppressed(Throwable) method once, by reflection, at object
 * initialization, keeping null when none exists.
 */
package app.util4

import java.lang.reflect.Method

internal object SuppressedExceptions {
    val addSuppressedMethod: Method?

    init {
        val methods = Throwable::class.java.methods
        addSuppressedMethod = methods.firstOrNull { method ->
            method.name == "addSuppressed" &&
                method.parameterTypes.singleOrNull() == Throwable::class.java
        }
        methods.firstOrNull { method ->
            method.name == "getSuppressed"
        }
    }
}
