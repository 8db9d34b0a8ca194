package app.sync

import app.background.DeviceStore
import app.playback.ExoPlayerForwarder

import d7.p_2
import d7.q_2

import app.home.h

import kotlin.jvm.internal.r_2
import kotlin.jvm.internal.v_2

import u6.i_2

import w6.c_2

// Keeps the suspended locals of ExoPlayerForwarder.runSyncCoroutine between resumptions.
internal class PairingContinuation(
    val owner: ExoPlayerForwarder,
    completion: c_2?,
) : c_2(completion) {
    var handler: p_2? = null
    var completionHandler: q_2? = null
    var errorHandler: p_2? = null
    var transport: i_2? = null
    var deviceStore: DeviceStore? = null
    var sessionRef: v_2? = null
    var keyRef: v_2? = null
    var flagRef: r_2? = null
    var payloadRef: v_2? = null
    var session: String? = null
    var publicKey: ByteArray? = null
    var failure: Throwable? = null
    var type: String? = null
    var payload: ByteArray? = null
    var responseRef: v_2? = null
    var pending: Any? = null
    var step: h? = null
    var errorRef: v_2? = null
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
        // Setting the sign bit marks a resumption, so the state machine can tell it from a first
        // call. The low bits keep the step to resume.
        this.label = label or Int.MIN_VALUE
        // Nulls are passed because the saved state lives in this object's fields.
        return owner.runSyncCoroutine(null, null, null, this)
    }
}
