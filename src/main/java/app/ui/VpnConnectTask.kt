/*
 * Runs the native OpenVPN client for one session on a worker thread, then reports completion on
 * the service's handler. With kind 0 it loads the ovpn3 library, evaluates the session profile and
 * supplies credentials. It then publishes the client on the session under the session lock, unless
 * the session was stopped, and calls connect. Each native object is deleted in a finally block. On
 * every path a kind 1 copy of the task is posted to the handler, and that copy calls onWorkerDone
 * with the same session and connectId.
 */
package app.ui

import android.util.Log
import dev.valvitix.prototype.GrnOpenVpnService
import net.openvpn.ovpn3.ClientAPI_Config
import net.openvpn.ovpn3.ClientAPI_ProvideCreds

class VpnConnectTask(
        private val service: GrnOpenVpnService, private val session: VpnConnection, private val connectId: Int, private val kind: Int,
    ) : Runnable {

        override fun run() {
            if (kind == 0) {
                try {
                    System.loadLibrary("ovpn3")
                    val open = GrnVpnClient(service, session)
                    try {
                        val config = ClientAPI_Config()
                        try {
                            // The newline keeps the appended setenv directive on its own line
                            // after the profile text.
                            // Variant 1 of XtreamEndpoints (AppHelpers.parseOpenVpnProfile) holds the profile
                            // text, user name and password in its username, password and baseUrl fields.
                            config.setContent(session.profile.username + "\nsetenv CLIENT_CERT 0\n")
                            config.setCompressionMode("no")
                            val eval = open.eval_config(config)
                            try {
                                if (eval.getError()) {
                                    GrnOpenVpnService.logFailure("profile", eval.getMessage())
                                }
                                // check throws IllegalStateException after the failure is logged.
                                // The finally blocks still delete eval and config, and the outer
                                // catch logs the exception.
                                check(!eval.getError())
                            } finally {
                                eval.delete()
                            }
                        } finally {
                            config.delete()
                        }
                        val creds = ClientAPI_ProvideCreds()
                        try {
                            creds.setUsername(session.profile.password)
                            creds.setPassword(session.profile.baseUrl)
                            val provided = open.provide_creds(creds)
                            try {
                                // Rejected credentials throw here in the same way, which ends the
                                // worker before any connect attempt.
                                check(!provided.getError())
                            } finally {
                                provided.delete()
                            }
                        } finally {
                            creds.delete()
                        }
                        // The stopped flag is read and the client assigned under one lock, so a
                        // session already stopped never reaches connect. Returning here still runs
                        // the finally blocks and posts the completion task.
                        synchronized(session) {
                            if (session.stopped) {
                                return
                            }
                            session.client = open
                        }
                        val result = open.connect()
                        try {
                            // An error with status AUTH_FAILED sets the session state to
                            // AuthRejected. Any error, that one included, is then logged with its
                            // status and message.
                            if (result.getError() && result.getStatus() == "AUTH_FAILED") {
                                session.state = DisconnectReason.AuthRejected
                            }
                            if (result.getError()) {
                                GrnOpenVpnService.logFailure(
                                    "native",
                                    "${result.getStatus()} ${result.getMessage()}",
                                )
                            }
                        } finally {
                            result.delete()
                        }
                    } finally {
                        // The client is released under the session lock on every path
                        synchronized(session) {
                            session.client = null
                            open.delete()
                        }
                    }
                } catch (failure: Exception) {
                    Log.w("GrnOpenVpn", "Worker failed: ${failure.javaClass.simpleName}")
                } catch (failure: LinkageError) {
                    Log.w("GrnOpenVpn", "Native loading failed: ${failure.javaClass.simpleName}")
                } finally {
                    // The kind 1 task is posted even after a failure or an early return, so
                    // onWorkerDone runs on the handler's thread for every worker.
                    service.handler.post(
                        VpnConnectTask(
                            service, session, connectId, 1,
                        ),
                    )
                }
            } else {
                // Kind 1 only reports the finished worker together with its connectId.
                service.onWorkerDone(session, connectId)
            }
        }
    }
