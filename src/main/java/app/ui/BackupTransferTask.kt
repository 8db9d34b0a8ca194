package app.ui

import dev.valvitix.prototype.BackupActivity
import kotlinx.coroutines.CoroutineScope

/** BackupCommand 0/1: the PIN step before a transfer (PinListLoader); flag true exports, false restores. */
@Suppress("FunctionName")
fun BackupTransferTask(activity: BackupActivity, flag: Boolean): suspend CoroutineScope.() -> Unit =
    { PinListLoader(activity, flag).load() }
