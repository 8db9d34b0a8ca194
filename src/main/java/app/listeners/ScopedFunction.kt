/*
 * Casts its argument to st for kind 0, or to zx2 for any other kind, and passes it with the shared
 * scope and context to cd1.a, returning that result.
 */
package app.listeners

import kotlin.jvm.internal.Ref
import yads.cd1
import yads.je1
import yads.st
import yads.zx2

class ScopedFunction(val scope: Ref.ObjectRef<*>, val context: je1, val kind: Int) : (Any?) -> Any? {
    override fun invoke(args: Any?): Any? {
        when (kind) {
            0 -> {
                val value = args as st
                return cd1.a(scope, context, value)
            }
            else -> {
                val value = args as zx2
                return cd1.a(scope, context, value)
            }
        }
    }
}
