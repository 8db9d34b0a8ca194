/*
 * Supplies the continuation object that ExoPlayerForwarder.runSyncCoroutine suspends with. Its
 * fields carry the handlers, lambda references, session, key, payload and timestamps of a run from
 * one suspension to the next. label records the step to resume at. invokeSuspend stores the
 * resumed value in result and re-enters runSyncCoroutine with null arguments, so that function has
 * to read all of its state back from this object.
 */
package app.sync

import app.background.DeviceStore
import app.playback.ExoPlayerForwarder

import app.home.h

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import w6.c_2

// Keeps the suspended locals of ExoPlayerForwarder.runSyncCoroutine between resumptions.
internal class PairingContinuation(
    val owner: ExoPlayerForwarder,
    completion: c_2?,
) : c_2(completion) {
    var handler: ((Any?, Any?) -> Any?)? = null
    var completionHandler: ((Any?, Any?, Any?) -> Any?)? = null
    var errorHandler: ((Any?, Any?) -> Any?)? = null
    var transport: CoroutineContext? = null
    var deviceStore: DeviceStore? = null
    var sessionRef: Ref.ObjectRef<Any?>? = null
    var keyRef: Ref.ObjectRef<Any?>? = null
    var flagRef: Ref.BooleanRef? = null
    var payloadRef: Ref.ObjectRef<Any?>? = null
    var session: String? = null
    var publicKey: ByteArray? = null
    var failure: Throwable? = null
    var type: String? = null
    var payload: ByteArray? = null
    var responseRef: Ref.ObjectRef<Any?>? = null
    var pending: Any? = null
    var step: h? = null
    var errorRef: Ref.ObjectRef<Any?>? = null
    var startedAt: Long = 0
    var expiresAt: Long = 0
    var validFrom: Long = 0
    var validUntil: Long = 0
    var pollStartedAt: Long = 0
    var pollDeadline: Long = 0
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Setting the sign bit keeps the lower bits of label, so the saved step survives next to a
        // resumption flag.
        this.label = label or Int.MIN_VALUE
        return owner.runSyncCoroutine(null, null, null, this)
    }
}
