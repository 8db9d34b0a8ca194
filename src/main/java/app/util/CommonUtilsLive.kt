/*
 * The parts of CommonUtils.kt that the app uses. R8 merged them with copies of Guava, okhttp, okio,
 * kotlinx-serialization and emoji2 internals that no project code reaches; CommonUtils.kt stays beside
 * this file as it came, out of the build.
 */
package app.util

import android.app.AlertDialog

import androidx.media3.common.util.ParsableByteArray

import app.base.LifecycleHost

import com.valvitix.direct.R

import helpers.Helpers

import listeners.CancelButtonListener
import listeners.CancelDismissListener
import listeners.DialogShowListener
import app.background.DialogKeyListener as EnterKeyListener
import app.background.PinRemoveListener

import app.listpin.PinBackupTask
import app.guide.GuideTask
import app.listpin.PinStore

import app.ui.DialogViews

import java.util.Collections

abstract class CommonUtils {
    companion object {
        @JvmStatic
        fun createSequenceIterator(block: suspend SequenceScope<Any?>.() -> Unit): Iterator<Any?> {
            return iterator(block)
        }

        @JvmStatic
        fun singletonList2(obj: Any?): List<Any?> {
            val list: List<Any?> = Collections.singletonList(obj)
            return list
        }

        @JvmStatic
        fun <T> findMinBy(
            items: Iterable<T>,
            time: Long,
            selector: (T) -> Long,
            mapper: (T) -> Long
        ): T? {
            val filtered = items.asSequence().filter { selector(it) > time }
            val iterator = filtered.iterator()
            if (!iterator.hasNext()) return null
            var minElem = iterator.next()
            if (!iterator.hasNext()) return minElem
            @Suppress("UNCHECKED_CAST")
            var minValue = selector.invoke(minElem) as Comparable<Any?>
            do {
                val next = iterator.next()
                @Suppress("UNCHECKED_CAST")
                val nextValue = selector.invoke(next) as Comparable<Any?>
                // Strict comparison keeps the earliest of equal minima. With one element the
                // selector is never called, and empty input returns null.
                if (minValue.compareTo(nextValue) > 0) {
                    minElem = next
                    minValue = nextValue
                }
            } while (iterator.hasNext())
            return minElem
        }

        @JvmStatic
        fun readPcrTimestamp(buffer: ParsableByteArray, offset: Int, pid: Int): Long {
            buffer.setPosition(offset)
            // Needs the 4-byte packet header plus the adaptation field length byte. Every failure
            // path returns the same no-timestamp value.
            if (buffer.bytesLeft() < 5) {
                return -9223372036854775807L
            }
            val readInt: Int = (buffer.readInt())
            if ((0x800000 and readInt) != 0) {
                // transport_error_indicator set.
                return -9223372036854775807L
            }
            // Infix operators evaluate left to right, so this is (0x1FFF00 and readInt) shr 8, the
            // 13-bit PID.
            if ((0x1FFF00 and readInt shr 8) != pid) {
                // PID does not match.
                return -9223372036854775807L
            }
            val adaptationFieldExists: Boolean = (readInt and 0x20) != 0
            // The adaptation field must hold at least 7 bytes (flags plus 6 PCR bytes) and the
            // buffer must really contain them. The length byte is consumed even when the check
            // fails.
            if (adaptationFieldExists && buffer.readUnsignedByte() >= 7 && buffer.bytesLeft() >= 7) {
                // 0x10 is the PCR flag. Without it there is no timestamp in this packet.
                if ((buffer.readUnsignedByte() and 0x10) == 0x10) {
                    val pcrBytes = ByteArray(6)
                    buffer.readBytes(pcrBytes, 0, pcrBytes.size)
                    val pcrBaseLsb: Long = (pcrBytes[0].toInt().toLong() and 0xFF)
                    val pcrBaseMid: Long = (pcrBytes[1].toInt().toLong() and 0xFF)
                    val pcrBaseMsb: Long = (pcrBytes[2].toInt().toLong() and 0xFF)
                    val pcrExtensionMsb: Long = (pcrBytes[3].toInt().toLong() and 0xFF)
                    val pcrExtensionLsb: Long = (pcrBytes[4].toInt().toLong() and 0xFF)
                    // Keeps only the 33-bit PCR base (90 kHz ticks) and drops the 9-bit extension.
                    // Bytes 00 00 00 00 80 give 1, and 00 00 00 01 00 give 2.
                    val pcrBase: Long =
                        pcrBaseLsb shl 25 or (pcrBaseMid shl 17) or (pcrBaseMsb shl 9) or (pcrExtensionMsb shl 1) or (pcrExtensionLsb shr 7)
                    return pcrBase
                }
            }
            return -9223372036854775807L
        }

        @JvmStatic
        fun showPinEntryDialog(
            activity: LifecycleHost,
            listId: String,
            forOpen: Boolean,
            onCancel: () -> Any?,
            title: String?,
            onUnlocked: () -> Any?
        ): AlertDialog? {
            val pinStore = Helpers.pinStoreOf(activity)
            // When no PIN is needed, onUnlocked runs at once and null is returned instead of a
            // dialog.
            if (!pinStore.isPinRequired(listId, forOpen)) {
                onUnlocked.invoke()
                return null
            }
            val padded = DialogViews.createContentLayout(activity)
            if (title != null) {
                val view = DialogViews.createTextView(
                    activity,
                    title,
                    14.0f,
                    DialogViews.hintColor
                )
                DialogViews.addBottomSpaced(padded, view)
            }
            val pinEntry = DialogViews.addEditText(
                padded,
                R.string.list_pin_enter_field,
                "",
                18
            )
            val errorLabel = DialogViews.createTextView(activity, "", 14.0f, DialogViews.hintColor)
            DialogViews.addBottomSpaced(padded, errorLabel)
            val builder = DialogViews.createDialogBuilder(activity)
                .setTitle(R.string.list_pin_enter_title)
                .setView(DialogViews.wrapInScrollView(activity, padded))
                .setNegativeButton(R.string.cancel, CancelButtonListener(0, onCancel))
                .setPositiveButton(R.string.continue_action, null)
                .setOnCancelListener(CancelDismissListener(onCancel))
            val alertDialog = builder.create()
            pinEntry.setOnKeyListener(EnterKeyListener(alertDialog, 0))
            alertDialog.setOnShowListener(
                DialogShowListener(
                    alertDialog,
                    pinEntry,
                    activity,
                    onUnlocked,
                    errorLabel,
                    pinStore,
                    listId
                )
            )
            DialogViews.styleDialog(alertDialog, true)
            return alertDialog
        }

        @JvmStatic
        fun showPinPrompt(
            activity: LifecycleHost,
            listId: String,
            forOpen: Boolean,
            onUnlocked: () -> Any?
        ) {
            showPinEntryDialog(
                activity,
                listId,
                forOpen,
                {},
                null,
                onUnlocked
            )
        }

        // Asks for the PIN of each list in turn, then runs onDone.
        @JvmStatic
        fun showFirstPinDialog(
            activity: LifecycleHost,
            list: List<*>,
            backupCommand: () -> Any?,
            onDone: PinBackupTask
        ) {
            // Elements must be Pair values of list id and nullable title. An empty list runs
            // onDone immediately.
            val pair = list.firstOrNull() as Pair<*, *>?
            if (pair == null) {
                onDone.invoke()
                return
            }
            showPinEntryDialog(
                activity,
                pair.first as String,
                false,
                backupCommand,
                pair.second as String?,
                GuideTask(activity, list, backupCommand, onDone, 2)
            )
        }

        @JvmStatic
        fun showPinManageDialog(activity: LifecycleHost, listId: String) {
            val pinStore = Helpers.pinStoreOf(activity)
            val builder = DialogViews.createDialogBuilder(activity)
                .setTitle(R.string.list_pin_manage_title)
                .setItems(
                    arrayOf<CharSequence>(
                        activity.getString(R.string.list_pin_change),
                        activity.getString(
                            if (pinStore.isPinEnabled(listId)) R.string.list_pin_open_on else R.string.list_pin_open_off
                        ),
                        activity.getString(R.string.list_pin_remove)
                    ),
                    PinRemoveListener(activity, listId, pinStore)
                )
                .setNegativeButton(R.string.cancel, null)
            DialogViews.createAndShow(builder)
        }

        @JvmStatic
        fun showSetPinDialog(activity: LifecycleHost, listId: String, pinStore: PinStore) {
            val padded = DialogViews.createContentLayout(activity)
            val msgText =
                activity.getString(R.string.list_pin_set_intro)
            val msgView = DialogViews.createTextView(activity, msgText, 14.0f, DialogViews.hintColor)
            DialogViews.addBottomSpaced(padded, msgView)
            val pinEntry =
                DialogViews.addEditText(padded, R.string.list_pin_field, "", 18)
            val repeatEntry =
                DialogViews.addEditText(padded, R.string.list_pin_repeat, "", 18)
            val openCheck = DialogViews.createCheckBox(activity, R.string.list_pin_ask_on_open)
            openCheck.setChecked(pinStore.isPinEnabled(listId))
            DialogViews.addBottomSpaced(padded, openCheck)
            val builder = DialogViews.createDialogBuilder(activity)
                .setTitle(R.string.list_pin_set_title)
                .setView(DialogViews.wrapInScrollView(activity, padded))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.list_pin_save, null)
            val alertDialog = builder.create()
            pinEntry.setOnKeyListener(EnterKeyListener(alertDialog, 0))
            repeatEntry.setOnKeyListener(
                EnterKeyListener(
                    alertDialog,
                    0
                )
            )
            alertDialog.setOnShowListener(
                DialogShowListener(
                    alertDialog,
                    pinEntry,
                    repeatEntry,
                    activity,
                    openCheck,
                    pinStore,
                    listId
                )
            )
            DialogViews.styleDialog(alertDialog, true)
        }

        @JvmStatic
        fun isActivityAlive(activity: LifecycleHost): Boolean {
            return !activity.isFinishing && !activity.isDestroyed
        }

        @JvmStatic
        fun <T> findMaxBy(
            items: Iterable<T>,
            time: Long,
            selector: (T) -> Long,
            mapper: (T) -> Long
        ): T? {
            val filtered = items.asSequence().filter { selector(it) <= time && time < mapper(it) }
            val iterator = filtered.iterator()
            if (!iterator.hasNext()) return null
            var maxElem = iterator.next()
            if (!iterator.hasNext()) return maxElem
            @Suppress("UNCHECKED_CAST")
            var maxValue = selector.invoke(maxElem) as Comparable<Any?>
            do {
                val next = iterator.next()
                @Suppress("UNCHECKED_CAST")
                val nextValue = selector.invoke(next) as Comparable<Any?>
                // Strict comparison keeps the earliest of equal maxima.
                if (maxValue.compareTo(nextValue) < 0) {
                    maxElem = next
                    maxValue = nextValue
                }
            } while (iterator.hasNext())
            return maxElem
        }
    }
}
