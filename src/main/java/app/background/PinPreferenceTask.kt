/*
 * Performs a PIN write in one of two ways, chosen by the constructor used. The PinStore form hands
 * a PinSaveAction to PinStore.runLocked and returns its Boolean result. The visibility form adds
 * or removes one PIN in a string set stored under a key built from source id and kind, or removes
 * the whole key when the PIN is null. Writes use a synchronous commit, so work can block and
 * callers such as PinSaveTask2 run it on an IO dispatcher.
 */
package app.background

import app.backup.CategoryVisibilitySnapshot
import app.listpin.PinVerifyTask as PinSaveAction
import app.listpin.PinStore
import app.ui.CategoryVisibilityViewModel
import dev.valvitix.prototype.GrnApplication

/**
 * PinState is 0 for the PinStore constructor and 1 for the visibility constructor, and value and
 * text hold the objects that branch casts to.
 */
class PinPreferenceTask private constructor(
    private val pinState: Int,
    private val pin: String?,
    private val value: Any,
    private val text: Any?,
    private val done: Boolean,
) {

    constructor(value: PinStore, pin: String?, text: String?, done: Boolean) :
        this(0, pin, value, text, done)

    constructor(pin: String?, value: CategoryVisibilityViewModel, text: CategoryVisibilitySnapshot, done: Boolean) :
        this(1, pin, value, text, done)

    suspend fun work() : Boolean {

        if (pinState == 0) {
            val store = value as PinStore
            return PinStore.runLocked(
                PinSaveAction(
                    text as String?,
                    store,
                    pin,
                    done
                )
            ) as Boolean
        } else {
            var committed = false
            val repository = (value as CategoryVisibilityViewModel).getApplication<GrnApplication>().repository
            val visibility = text as CategoryVisibilitySnapshot
            val sourceId = visibility.sourceId
            val kind = visibility.kind
            val currentSelection = repository.currentSelection()
            // Writes happen only while the current selection is the same source and can be opened;
            // otherwise the result stays false.
            if (currentSelection != null && currentSelection.sourceId == sourceId && currentSelection.canOpen) {
                val prefStore = repository.prefStore
                // A null PIN clears every stored PIN for this source and kind rather than one
                // entry.
                if (pin == null) {
                    // Locking prefStore serialises this read-modify-write with other code that
                    // locks the same object, and commit returns whether the write succeeded.
                    synchronized(prefStore) {
                        committed = prefStore.prefs.edit()
                            .remove(PrefStore.hashKey(sourceId, kind))
                            .commit()
                    }
                } else {
                    synchronized(prefStore) {
                        val list = prefStore.getStringSet(sourceId, kind).toMutableSet()
                        // The edited set is a copy written back whole; with done true, adding 1234
                        // to {1111} stores {1111, 1234}, and with done false the PIN is removed.
                        if (done) list.add(pin) else list.remove(pin)
                        committed = prefStore.prefs.edit()
                            .putStringSet(PrefStore.hashKey(sourceId, kind), list)
                            .commit()
                    }
                }
            }
            return committed
        }
    }
}
