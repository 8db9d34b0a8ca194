/*
 * Gathers unrelated static helpers in the companion of an abstract class, whose abstract members
 * are hooks over Entry, Group and Cell values. The helpers cover list PIN dialogs and PIN command
 * parsing, host, IPv6 and unsigned number parsing, HTTP header checks, MPEG-TS clock reading,
 * bitmap decoding with EXIF rotation, JSON configuration, and small view and edge-effect
 * compatibility shims. Apart from two mutable static fields, the companion keeps no state of its
 * own. Helpers call each other in a few chains: parseListOperation uses toIntegralLong and
 * decodeHex, buildHeaders uses checkHeaderName and checkHeaderValue, normalizeHost uses parseIpv6,
 * and the PIN dialogs all go through showPinEntryDialog or showSetPinDialog. Several helpers
 * branch on Build.VERSION.SDK_INT, using a platform call on newer releases and a fallback on older
 * ones.
 */
package app.util

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EdgeEffect
import android.widget.TextView

import androidx.lifecycle.y0_2
import androidx.recyclerview.widget.k_2

import activity.LifecycleHost
import activity.ProtectedFileReader
import activity.StringCodec

import builders.ProgrammeList

import checks.Checks

import collect.MissingTargetException

import collections.ListUtils

import com.valvitix.direct.R

import common.BitReader
import common.RtpConstants
import common.UriUtils

import app.compat.CompatUtils

import concurrent.Cell
import concurrent.Entry
import concurrent.Group

import core.Catalog
import core.Pair2
import core.ThrowableUtils
import core.UnlockCheck

import app.iptv.AppUtils

import datasource.MediaItem

import app.serialization.ElementDescriptor

import emoji.EmojiConfig
import emoji.FontProviderRequest
import emoji.PackageSignaturesApi28

import exif.ExifReader

import functions.BinaryFunction
import functions.Callback
import functions.UnaryFunction

import helpers.Helpers

import hosts.ChannelRef

import http.ArtworkCacheService

import io.OutputBuffer
import io.TimeoutNode

import json.Handshake
import json.JsonDefault
import json.JsonSettings
import json.JsonSettingsBuilder

import listeners.CancelButtonListener
import listeners.CancelDismissListener
import listeners.DialogShowListener
import listeners.EnterKeyListener
import app.background.PinRemoveListener

import app.listpin.CommandKind
import app.listpin.EmptyCommand
import app.listpin.ListPinCommand
import app.listpin.PinBackupTask
import app.listpin.PinCommandWrapper
import app.listpin.PinOperation
import app.listpin.PinStore

import manifest.EnvelopeRequest
import manifest.HttpStatusException
import manifest.UrlEntry

import media.ExceptionFactory

import prompts.NextPinPrompt

import ranges.NumberRange

import reflect.ClassRef

import selection.SelectorFunction

import sequences.SequenceIterator
import sequences.SequenceOps
import sequences.SequenceYielder

import serializers.ContextSupplier
import serializers.DescriptorWrapper

import signatures.PackageSignatures

import subtitles.TextSpanState

import text.StringUtils
import text.StringUtils2
import text.TextCharsets

import app.ui.BackupCommand
import app.ui.DialogViews
import app.ui.ThemedBaseActivity

import viewcompat.AccessibilityUtil
import viewcompat.UnhandledKeyManager

import widget.CharTables
import widget.SessionToken

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.net.IDN
import java.net.InetAddress
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

abstract class CommonUtils {
    abstract fun setNext(entry: Entry, next: Entry?)
    abstract fun onThreadAssigned(entry: Entry, thread: Thread?)
    abstract fun reset()
    abstract fun onStateChanged(newState: Int)
    abstract fun canMerge(group: Group, cell: Cell, previous: Cell): Boolean
    abstract fun replaceValue(group: Group, expected: Any?, value: Any?): Boolean
    abstract fun tryReplace(group: Group, first: Entry?, second: Entry?): Boolean
    abstract fun onCountChanged(count: Int)

    companion object {
        @JvmField
        var debugEnabled_: Boolean = false

        @JvmField
        var reflectMethod_: Method? = null

        // Builds a SequenceYielder and stores, as its nextStep, a coroutine created from block,
        // passing the yielder as both of the two extra arguments. Iteration cannot start until
        // nextStep is set, so the yielder is only returned after that assignment.
        @JvmStatic
        fun createSequenceIterator(block: BinaryFunction): SequenceYielder {
            val iterator = SequenceYielder()
            iterator.nextStep = AppUtils.createCoroutine(block, iterator, iterator)
            return iterator
        }

        // Replaces each "%s" in the template, left to right, with the matching argument and never
        // throws on a bad argument. For example, template "a %s b" with arguments 1 and 2 gives "a
        // 1 b [2]", and template "%s %s" with one argument 7 gives "7 %s". A null template becomes
        // the text "null".
        @JvmStatic
        fun formatLenient(template: String?, vararg args: Any?): String {
            // Arguments are rewritten in place into their string forms, so the vararg array itself
            // holds strings once this loop ends.
            @Suppress("UNCHECKED_CAST")
            val fillArgs = args as Array<Any?>
            val str = template.toString()
            for (i in fillArgs.indices) {
                val obj = fillArgs[i]
                val newInstance = if (obj == null) {
                    "null"
                } else {
                    try {
                        obj.toString()
                    } catch (e2: Exception) {
                        // A toString that throws is replaced by class name, '@' and identity hash
                        // in hex, and the exception is logged at WARNING instead of escaping.
                        val valueOf =
                            obj.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(obj))
                        Logger.getLogger("com.google.common.base.Strings").log(
                            Level.WARNING,
                            "Exception during lenientFormat for $valueOf",
                            e2
                        )
                        "<" + valueOf + " threw " + e2.javaClass.name + ">"
                    }
                }
                fillArgs[i] = newInstance
            }
            // Capacity guesses 16 characters per argument plus the template length, so most
            // results fit without the builder regrowing.
            val sb = StringBuilder(fillArgs.size * 16 + str.length)
            var templateStart = 0
            var fillCount = 0
            // Stops either when arguments run out or when no further "%s" is found; any remaining
            // placeholders stay in the text as written.
            while (fillCount < fillArgs.size) {
                val placeholderStart = str.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                sb.append(str, templateStart, placeholderStart)
                sb.append(fillArgs[fillCount])
                // Skips the two characters of "%s" so the next search starts after the placeholder
                // just filled.
                templateStart = placeholderStart + 2
                fillCount++
            }
            // Copies whatever template text follows the last filled placeholder, which is the
            // whole template when it has no "%s".
            sb.append(str, templateStart, str.length)
            // Leftover arguments are not dropped but appended in square brackets, comma separated,
            // after the template text.
            if (fillCount < fillArgs.size) {
                sb.append(" [")
                sb.append(fillArgs[fillCount])
                fillCount++
                while (fillCount < fillArgs.size) {
                    sb.append(", ")
                    sb.append(fillArgs[fillCount])
                    fillCount++
                }
                sb.append(']')
            }
            return sb.toString()
        }

        // Collections.singletonList gives an immutable list of size one, and the single element
        // may be null.
        @JvmStatic
        fun singletonList2(obj: Any?): List<Any?> {
            val list: List<Any?> = Collections.singletonList(obj)
            return list
        }

        // Keeps the items accepted by a SelectorFunction built from selector, time, mapper and the
        // flag 0, then returns the one whose selector value is smallest. Values must be Comparable
        // with each other.
        @JvmStatic
        fun findMinBy(
            items: Iterable<*>,
            time: Long,
            selector: UnaryFunction,
            mapper: UnaryFunction
        ): Any? {
            val filtered = SequenceOps.filter(ListUtils.asSequence(items), SelectorFunction(selector, time, mapper, 0))
            val iterator = SequenceIterator(filtered)
            // No item passes the filter: the result is null.
            if (!iterator.hasNext()) return null
            var minElem = iterator.next()
            // Exactly one item passes: it is returned without calling selector at all.
            if (!iterator.hasNext()) return minElem
            @Suppress("UNCHECKED_CAST")
            var minValue = selector.invoke(minElem) as Comparable<Any?>
            do {
                val next = iterator.next()
                @Suppress("UNCHECKED_CAST")
                val nextValue = selector.invoke(next) as Comparable<Any?>
                // Strict greater-than means an equal value never replaces the current minimum, so
                // ties keep the earliest item; values 3, 1, 1 select the second item.
                if (minValue.compareTo(nextValue) > 0) {
                    minElem = next
                    minValue = nextValue
                }
            } while (iterator.hasNext())
            return minElem
        }

        // Takes alternating names and values, trims each, validates every pair and wraps the
        // trimmed array in an ArtworkCacheService. For example, "Accept", " text/plain " yields
        // the pair Accept and text/plain.
        @JvmStatic
        fun buildHeaders(
            vararg namesAndValues: String?
        ): ArtworkCacheService {
            // An odd count can't form pairs, so it is rejected before any trimming.
            if ((namesAndValues.size % 2) != 0) {
                throw IllegalArgumentException("Expected alternating header names and values")
            }
            @Suppress("UNCHECKED_CAST")
            val inputArray = namesAndValues.copyOf() as Array<String?>
            val length = inputArray.size
            for (i in 0 until length) {
                // Any null name or value fails the whole call; after this loop every slot is
                // non-null, which the !! reads below rely on.
                val header = inputArray[i] ?: throw IllegalArgumentException("Headers cannot be null")
                inputArray[i] = StringUtils.trim(header)
                    .toString()
            }
            // The loop walks even indexes from 0 up to the index returned here; a negative result,
            // as for an empty input, skips all validation.
            val last = CompatUtils.lastInStep(0, inputArray.size - 1, 2)
            if (last >= 0) {
                var index = 0
                while (true) {
                    val name = inputArray[index]!!
                    val value = inputArray[index + 1]!!
                    checkHeaderName(name)
                    checkHeaderValue(value, name)
                    // Each pass checks one name/value pair; the value check receives the name so
                    // that its error text can name the header.
                    if (index == last) {
                        break
                    }
                    index += 2
                }
            }
            @Suppress("UNCHECKED_CAST")
            return ArtworkCacheService(inputArray as Array<String>)
        }

        @JvmStatic
        fun walkParents(outAttrs: EditorInfo, ic: InputConnection?, v: TextView) {
            if (ic != null && outAttrs.hintText == null) {
                var parent: ViewParent? = v.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        // Returns the distance the edge effect actually consumed for this pull.
        @JvmStatic
        fun pullEdgeEffect(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the platform reports how much of the pull was used.
            val r1 = if (Build.VERSION.SDK_INT >= 31) {
                SessionToken.onPullDistance(edgeEffect, deltaDistance, displacement)
            } else {
                CharTables.onPull(edgeEffect, deltaDistance, displacement)
                // Older releases only apply the pull, so the full requested delta is reported as
                // consumed.
                deltaDistance
            }
            return r1
        }

        // Turns a decoded JSON map into a PIN command for this device, or EmptyCommand.instance
        // when any check fails. All of these must hold: "v" is 1, "deviceId" equals ownDeviceId
        // ignoring case, "listId" passes the validator, and "revision" is a whole number from 1 to
        // 9007199254740991.
        @JvmStatic
        fun parseListOperation(ownDeviceId: String, map: LinkedHashMap<String, Any?>): PinOperation {
            // toIntegralLong accepts 1, 1.0 or 1L alike, so the version check does not depend on
            // the numeric type the JSON parser produced.
            val version = toIntegralLong(map["v"])
            if (version != null && version == 1L) {
                val deviceId = map["deviceId"] as? String
                // A command addressed to another device is ignored rather than applied.
                if (deviceId != null && deviceId.equals(ownDeviceId, ignoreCase = true)) {
                    val listId = map["listId"] as? String
                    if (listId != null && ListPinCommand.idValidator.isValid(listId)) {
                        val revision = toIntegralLong(map["revision"])
                        if (revision != null) {
                            val longValue: Long = revision
                            // The upper bound is 2^53 - 1, the largest whole number a double holds
                            // exactly, which keeps revisions that pass through JSON numbers exact.
                            if (longValue >= 1L && longValue <= 9007199254740991L) {
                                val op = map["op"]
                                // "remove" needs no further fields: salt, hash and the open flag
                                // are all null.
                                if (op == "remove") {
                                    return PinCommandWrapper(ListPinCommand(listId, longValue, CommandKind.REMOVE, null, null, null))
                                }
                                // "option" carries only the requireOnOpen flag; when that flag is
                                // missing or not a Boolean, the code falls through to the empty
                                // command.
                                if (op == "option") {
                                    val requireOnOpen = map["requireOnOpen"] as? Boolean
                                    if (requireOnOpen != null) {
                                        return PinCommandWrapper(ListPinCommand(listId, longValue, CommandKind.OPTION, null, null, requireOnOpen))
                                    }
                                } else if (op == "set" && map["algorithm"] == "pbkdf2-sha1") {
                                    // "set" is accepted only with algorithm "pbkdf2-sha1" and
                                    // exactly 120000 iterations; any other count is rejected, not
                                    // adapted.
                                    val iterations = toIntegralLong(map["iterations"])
                                    if (iterations != null && iterations == 120000L) {
                                        // The salt must be 32 lowercase hex characters (16 bytes)
                                        // and the hash 64 (32 bytes); decodeHex returns null for
                                        // anything else.
                                        val salt = decodeHex(16, map["salt"] as? String)
                                        if (salt != null) {
                                            val hash = decodeHex(32, map["hash"] as? String)
                                            if (hash != null) {
                                                val requireOnOpen = map["requireOnOpen"] as? Boolean
                                                if (requireOnOpen != null) {
                                                    return PinCommandWrapper(ListPinCommand(listId, longValue, CommandKind.SET, salt, hash, requireOnOpen))
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A single shared empty command stands for every rejection, so callers can't tell
            // which check failed.
            return EmptyCommand.instance
        }

        // Reads a 188-byte-style transport packet header at offset and returns its 33-bit clock
        // base, or -9223372036854775807L (Long.MIN_VALUE + 1) when there is none. Moving to offset
        // comes first, so every read below is relative to that packet.
        @JvmStatic
        fun readPcrTimestamp(buffer: BitReader, offset: Int, pid: Int): Long {
            buffer.setPosition(offset)
            // Fewer than 5 bytes can't hold the 4-byte header plus the adaptation field length
            // byte.
            if (buffer.bytesLeft() < 5) {
                return -9223372036854775807L
            }
            val readInt: Int = (buffer.readInt())
            // With the 4 header bytes read big-endian, bit 0x800000 is the transport error flag in
            // the second byte.
            if ((0x800000 and readInt) != 0) {
                // transport_error_indicator set.
                return -9223372036854775807L
            }
            // The mask and shift take the 13 packet-id bits from the second and third bytes; a
            // packet for another id is not examined further.
            if ((0x1FFF00 and readInt shr 8) != pid) {
                // PID does not match.
                return -9223372036854775807L
            }
            // Bit 0x20 of the fourth byte says an adaptation field follows the header.
            val adaptationFieldExists: Boolean = (readInt and 0x20) != 0
            // The adaptation field must be at least 7 bytes long (flags byte plus 6 clock bytes),
            // and that many must remain in the buffer.
            if (adaptationFieldExists && buffer.readUnsignedByte() >= 7 && buffer.bytesLeft() >= 7) {
                // Bit 0x10 of the adaptation flags byte marks that clock bytes are present.
                if ((buffer.readUnsignedByte() and 0x10) == 0x10) {
                    val pcrBytes = ByteArray(6)
                    buffer.readBytes(pcrBytes, 0, pcrBytes.size)
                    val pcrBaseLsb: Long = (pcrBytes[0].toInt().toLong() and 0xFF)
                    val pcrBaseMid: Long = (pcrBytes[1].toInt().toLong() and 0xFF)
                    val pcrBaseMsb: Long = (pcrBytes[2].toInt().toLong() and 0xFF)
                    val pcrExtensionMsb: Long = (pcrBytes[3].toInt().toLong() and 0xFF)
                    val pcrExtensionLsb: Long = (pcrBytes[4].toInt().toLong() and 0xFF)
                    // Builds the 33-bit base from the first four bytes and the top bit of the
                    // fifth; the remaining bits of the fifth and sixth byte are not used. For
                    // example, bytes 00 00 00 00 80 give a base of 1, and 00 00 00 01 00 give 2.
                    val pcrBase: Long =
                        pcrBaseLsb shl 25 or (pcrBaseMid shl 17) or (pcrBaseMsb shl 9) or (pcrExtensionMsb shl 1) or (pcrExtensionLsb shr 7)
                    return pcrBase
                }
            }
            return -9223372036854775807L
        }

        // Removes font sizing from a subtitle span state: the two size fields are set to their
        // unset sentinels, and every AbsoluteSizeSpan and RelativeSizeSpan is stripped from the
        // text. Text that is not Spanned is left alone.
        @JvmStatic
        fun clearSizeSpans(state: TextSpanState) {
            // -Float.MAX_VALUE and Integer.MIN_VALUE are the "no size set" markers that
            // applyScaleMode also checks for.
            state.textSize = -Float.MAX_VALUE
            state.textSizeType = Integer.MIN_VALUE
            val text = state.text
            if (text is Spanned) {
                // Read-only Spanned text can't drop spans, so it is first copied into a
                // SpannableString, and the cached image is cleared because the text object
                // changed.
                if (text !is Spannable) {
                    state.text = SpannableString.valueOf(text)
                    state.image = null
                }
                val spannable = state.text as Spannable
                val spans =
                    spannable.getSpans(0, spannable.length, Any::class.java)
                for (span in spans) {
                    // Other span types, such as styles or colours, are kept.
                    if ((span is AbsoluteSizeSpan) || (span is RelativeSizeSpan)) {
                        spannable.removeSpan(span)
                    }
                }
            }
        }

        // Returns the URI without any "CMCD" query parameters and keeps every other parameter,
        // including repeated values, in their original order. Opaque URIs and URIs without that
        // key are returned as the same object.
        @JvmStatic
        fun stripCmcdParams(uri: Uri): Uri {
            if (uri.isHierarchical) {
                if (uri.getQueryParameter("CMCD") != null) {
                    val newBuilder = uri.buildUpon()
                    // The query is rebuilt from scratch rather than edited, since Uri.Builder
                    // offers no way to remove a single parameter.
                    newBuilder.clearQuery()
                    val queryParameterNames =
                        uri.getQueryParameterNames()
                    for (str in queryParameterNames) {
                        // Every value of a repeated name is re-added, so "a=1&a=2&CMCD=x" becomes
                        // "a=1&a=2".
                        if (str != "CMCD") {
                            val queryParameters = uri.getQueryParameters(str)
                            for (str2 in queryParameters) {
                                newBuilder.appendQueryParameter(str, str2)
                            }
                        }
                    }
                    return newBuilder.build()
                }
            }
            return uri
        }

        // Asks for the PIN of listId and calls onUnlocked once it is accepted, or onCancel when
        // the user backs out. If the store says no PIN is needed for this list (and for opening,
        // when forOpen is true), onUnlocked runs at once and the result is null. Otherwise the
        // dialog is built and returned.
        @JvmStatic
        fun showPinEntryDialog(
            activity: LifecycleHost,
            listId: String,
            forOpen: Boolean,
            onCancel: Callback,
            title: String?,
            onUnlocked: Callback
        ): AlertDialog? {
            val pinStore = Helpers.pinStoreOf(activity)
            // This early exit means callers must handle both a synchronous unlock and a later one
            // from the dialog.
            if (!pinStore.isPinRequired(listId, forOpen)) {
                onUnlocked.invoke()
                return null
            }
            val padded = DialogViews.createPaddedLayout(activity)
            if (title != null) {
                val view = DialogViews.createTextView(
                    activity,
                    title,
                    14.0f,
                    DialogViews.getHintColor()
                )
                DialogViews.addBottomSpaced(padded, view)
            }
            val pinEntry = DialogViews.addEditTextWithDefaults(
                padded,
                R.string.list_pin_enter_field,
                null,
                18,
                2
            )
            val errorLabel = DialogViews.createTextView(activity, "", 14.0f, DialogViews.getHintColor())
            DialogViews.addBottomSpaced(padded, errorLabel)
            // The positive button gets no listener here; the show listener is given the dialog,
            // the field, the error label, the store and the list id, so PIN checking is wired up
            // once the dialog is shown.
            val builder = DialogViews.createDialogBuilder(activity)
                .setTitle(R.string.list_pin_enter_title)
                .setView(DialogViews.wrapInScrollView(activity, padded))
                .setNegativeButton(R.string.cancel, CancelButtonListener(0, onCancel))
                .setPositiveButton(R.string.continue_action, null)
                .setOnCancelListener(CancelDismissListener(onCancel))
            // The dialog has to exist before the Enter key listener and show listener can be bound
            // to it, so create comes before those calls.
            val alertDialog = builder.create()
            pinEntry.setOnKeyListener(EnterKeyListener(alertDialog, 0))
            // Both cancel paths, the negative button and back or outside touch, are routed to the
            // same onCancel callback.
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

        // Same as showPinEntryDialog without a title, using ContextSupplier(9) as the cancel
        // callback; the returned dialog is not kept.
        @JvmStatic
        fun showPinPrompt(
            activity: LifecycleHost,
            listId: String,
            forOpen: Boolean,
            onUnlocked: Callback
        ) {
            showPinEntryDialog(
                activity,
                listId,
                forOpen,
                ContextSupplier(9),
                null,
                onUnlocked
            )
        }

        // Asks for the PIN of each list in turn, then runs onDone.
        @JvmStatic
        fun showFirstPinDialog(
            activity: LifecycleHost,
            list: List<*>,
            backupCommand: BackupCommand,
            onDone: PinBackupTask
        ) {
            // Each list item must be a Pair2 of list id and optional title. An empty list ends the
            // chain by running onDone.
            val pair = ListUtils.firstOrNull(list) as Pair2<*, *>?
            if (pair == null) {
                onDone.invoke()
                return
            }
            // This asks for the first list's PIN with forOpen set to false; NextPinPrompt receives
            // the whole list and onDone as the unlock callback, and backupCommand serves as the
            // cancel callback.
            showPinEntryDialog(
                activity,
                pair.first as String,
                false,
                backupCommand,
                pair.second as String?,
                NextPinPrompt(activity, list, backupCommand, onDone, 2)
            )
        }

        // Turns a stored scale into a size according to mediaType. For type 0 it is multiplied by
        // fontSize, for type 1 by duration, for type 2 it is returned as is, and any other type
        // gives the unset sentinel. For example, type 0 with fontSize 20 and scale 0.5 gives 10.
        @JvmStatic
        fun applyScaleMode(
            mediaType: Int,
            duration: Int,
            fontSize: Int,
            scaleMode: Float
        ): Float {
            // An unset scale stays unset whatever the type, so the sentinel is never multiplied
            // into a large negative number.
            return if (scaleMode == -Float.MAX_VALUE) {
                -Float.MAX_VALUE
            } else {
                val factor: Float
                if (mediaType == 0) {
                    factor = fontSize.toFloat()
                } else if (mediaType == 1) {
                    factor = duration.toFloat()
                } else if (mediaType == 2) {
                    return scaleMode
                } else {
                    val invalidSize = -Float.MAX_VALUE
                    return invalidSize
                }
                factor * scaleMode
            }
        }

        // Offers change, toggle open-time prompt and remove for listId. The middle label reflects
        // the current state from the store. The chosen index is handled by PinRemoveListener.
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
            DialogViews.createStyledDialog(builder)
        }

        // Builds the set-PIN dialog with two PIN fields and an ask-on-open checkbox. The positive
        // button has no listener of its own; the show listener gets both fields, the checkbox, the
        // store and listId.
        @JvmStatic
        fun showSetPinDialog(activity: LifecycleHost, listId: String, pinStore: PinStore) {
            val padded = DialogViews.createPaddedLayout(activity)
            val msgText =
                activity.getString(R.string.list_pin_set_intro)
            val msgView = DialogViews.createTextView(activity, msgText, 14.0f, DialogViews.getHintColor())
            DialogViews.addBottomSpaced(padded, msgView)
            val pinEntry =
                DialogViews.addEditTextWithDefaults(padded, R.string.list_pin_field, null, 18, 2)
            val repeatEntry =
                DialogViews.addEditTextWithDefaults(padded, R.string.list_pin_repeat, null, 18, 2)
            val openCheck = DialogViews.createCheckBox(activity, R.string.list_pin_ask_on_open)
            // The checkbox starts from the stored state, so saving without touching it keeps the
            // current open-time setting.
            openCheck.setChecked(pinStore.isPinEnabled(listId))
            DialogViews.addBottomSpaced(padded, openCheck)
            val builder = DialogViews.createDialogBuilder(activity)
                .setTitle(R.string.list_pin_set_title)
                .setView(DialogViews.wrapInScrollView(activity, padded))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.list_pin_save, null)
            // Created before wiring so that the Enter key in either field can be bound to this
            // dialog.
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

        // Canonicalizes a host name or IP literal; returns null when it is not valid.
        @JvmStatic
        fun normalizeHost(str: String): String? {
            // Input containing ':' goes down the IPv6 path, and everything else is treated as a
            // domain name. Both paths return null instead of throwing on bad input.
            var position = 0
            val z = StringUtils.contains(str, ":", false)
            var longestStart = -1
            if (z) {
                val inetAddress: InetAddress?
                if (StringUtils2.startsWith(
                        str,
                        "[",
                        false
                    ) && StringUtils2.endsWith(str, "]")
                ) {
                    // For bracketed input only the text between the brackets is parsed, so "[::1]"
                    // and "::1" give the same result.
                    inetAddress = parseIpv6(1, str.length - 1, str)
                } else {
                    inetAddress = parseIpv6(0, str.length, str)
                }
                if (inetAddress != null) {
                    val address = inetAddress.address
                    if (address.size == 16) {
                        // Find the longest run of zero groups to collapse into "::".
                        var longestLength = 0
                        var groupStart = 0
                        while (groupStart < address.size) {
                            var groupEnd = groupStart
                            // Measures a run of all-zero 16-bit groups starting at groupStart;
                            // groupEnd moves two bytes per zero group.
                            while (groupEnd < 16 && address[groupEnd].toInt() == 0 && address[groupEnd + 1].toInt() == 0) {
                                groupEnd += 2
                            }
                            val groupLength = groupEnd - groupStart
                            // Only runs of at least two groups (4 bytes) are compressed, and an
                            // equal later run never replaces an earlier one, so the first longest
                            // run wins.
                            if (groupLength > longestLength && groupLength >= 4) {
                                longestStart = groupStart
                                longestLength = groupLength
                            }
                            // Skips past the run and the non-zero group that ended it, so runs are
                            // never rescanned.
                            groupStart = groupEnd + 2
                        }
                        val sink = OutputBuffer()
                        while (position < address.size) {
                            // At the chosen run a single ':' is written and the whole run is
                            // skipped; the ':' before the next group, or the extra one when the
                            // run reaches the end, completes the "::".
                            if (position == longestStart) {
                                sink.writeByte(58)
                                position += longestLength
                                // A run that ends the address has no later group to supply the
                                // second ':', so it is written here. For example, 1:0:0:0:0:0:0:0
                                // becomes "1::".
                                if (position == 16) {
                                    sink.writeByte(58)
                                }
                                continue
                            }
                            if (position > 0) {
                                sink.writeByte(58)
                            }
                            val byteAddress = address[position]
                            val hexDigits = ChannelRef.hexDigits
                            // Joins two bytes into one unsigned group; for the address ::1 the
                            // walk jumps from 0 to 14 and writes group 1, giving "::1".
                            val hextets =
                                (byteAddress.toInt() and 0xff) shl 8 or (address[position + 1].toInt() and 0xff)
                            sink.writeHexadecimal(hextets)
                            position += 2
                        }
                        // The buffer is read out as UTF-8 text; all the bytes written to it are
                        // ASCII.
                        return sink.readString(sink.size, TextCharsets.utf8)
                    }
                    // A 4-byte result happens when the 16 bytes form an IPv4-mapped address, for
                    // which InetAddress.getByAddress returns an IPv4 address; any other size is
                    // not expected.
                    if (address.size != 4) {
                        throw AssertionError(
                            "Invalid IPv6 address: '" + str + '\''
                        )
                    }
                    return inetAddress.hostAddress
                }
            } else {
                try {
                    // IDN.toASCII converts Unicode labels to their ASCII form and throws
                    // IllegalArgumentException on invalid names, which the catch below turns into
                    // null.
                    val ascii = IDN.toASCII(str)
                    val locale = Locale.US
                    val lowerCase = ascii.lowercase(locale)
                    // An empty result falls through to null.
                    if (lowerCase.length != 0) {
                        val forbiddenIndex = lowerCase.length
                        var start = 0
                        while (start < forbiddenIndex) {
                            val forbiddenHost = lowerCase[start]
                            // Rejects control characters, non-ASCII characters and any character
                            // found by the StringUtils.indexOf call over the listed punctuation.
                            if ((forbiddenHost.code <= 31) || (forbiddenHost.code >= 127)
                                || StringUtils.indexOf(
                                    " #%/:?@[\\]",
                                    forbiddenHost,
                                    0,
                                    6
                                ) != -1
                            ) {
                                return null
                            }
                            start++
                        }
                        return lowerCase
                    }
                } catch (e: IllegalArgumentException) {
                }
            }
            return null
        }

        // Parses an unsigned 32-bit decimal number; null on bad input or overflow.
        @JvmStatic
        fun parseUInt(str: String): UnlockCheck? {
            // Radix 10 always passes, so this call can't throw here.
            checkRadix(10)
            val length = str.length
            if (length != 0) {
                var result = 0
                val first = str[0]
                var i: Int
                // A first character below '0' must be '+' followed by at least one digit; "-5",
                // "+" and " 7" all return null.
                if (first.code < 48) {
                    i = 1
                    if (length == 1 || first != '+') {
                        return null
                    }
                } else {
                    i = 0
                }
                // Overflow is tracked with unsigned comparisons: xor with Int.MIN_VALUE maps
                // unsigned order onto signed order. The first limit is checked before each
                // multiply.
                var limit = 119304647
                while (i < length) {
                    val digit = Character.digit(str[i].code, 10)
                    if (digit < 0) {
                        return null
                    }
                    val biased = result xor Int.MIN_VALUE
                    // When result passes the first limit, the limit is raised once to 0xFFFFFFFF /
                    // 10 = 429496729. A second crossing after that means the value can't fit.
                    if (Integer.compare(biased, limit xor Int.MIN_VALUE) > 0) {
                        if (limit != 119304647) {
                            return null
                        }
                        limit = ((-1L and 0xffffffffL) / (0xffffffffL and 10L)).toInt()
                        if (Integer.compare(biased, limit xor Int.MIN_VALUE) > 0) {
                            return null
                        }
                    }
                    // Both the multiply and the add may wrap past 32 bits; the result is treated
                    // as unsigned.
                    val scaled = result * 10
                    result = digit + scaled
                    // A sum that compares unsigned-smaller than the scaled value has wrapped. For
                    // example, "4294967295" ends with 4294967290 + 5 and is accepted, while
                    // "4294967296" wraps to 0 and returns null.
                    if (Integer.compare(result xor Int.MIN_VALUE, scaled xor Int.MIN_VALUE) < 0) {
                        return null
                    }
                    i++
                }
                // The full unsigned 32-bit range is returned in a signed Int, so values above
                // Int.MAX_VALUE are negative as Int (4294967295 is stored as -1).
                return UnlockCheck(result)
            }
            return null
        }

        // Parses an unsigned 64-bit decimal number; null on bad input or overflow.
        @JvmStatic
        fun parseULong(str: String): Catalog? {
            // Same scheme as parseUInt with 64-bit arithmetic; a leading '+' is allowed, while '-'
            // and any non-digit return null.
            checkRadix(10)
            val length = str.length
            if (length != 0) {
                val first = str[0]
                var i: Int
                if (first.code < 48) {
                    if (length == 1 || first != '+') {
                        return null
                    }
                    i = 1
                } else {
                    i = 0
                }
                val radix = 10L
                var result = 0L
                var limit = 512409557603043100L
                while (i < length) {
                    val digit = Character.digit(str[i].code, 10)
                    if (digit < 0) {
                        return null
                    }
                    val biased = result xor Long.MIN_VALUE
                    // Crossing the first limit raises it once to the unsigned maximum divided by
                    // radix; a second crossing returns null.
                    if (java.lang.Long.compare(biased, limit xor Long.MIN_VALUE) > 0) {
                        if (limit != 512409557603043100L) {
                            return null
                        }
                        if (radix < 0L) {
                            limit = if (Long.MAX_VALUE < (radix xor Long.MIN_VALUE)) 0L else 1L
                        } else {
                            // Computes unsigned (2^64 - 1) / 10 without unsigned division.
                            // (Long.MAX_VALUE / 10) shl 1 is 1844674407370955160, the remainder
                            // 2^64 - 1 minus 10 times that is 15, and since 15 >= 10 one is added,
                            // giving 1844674407370955161.
                            val maxDiv = (Long.MAX_VALUE / radix) shl 1
                            limit = maxDiv + (if (((-1L - maxDiv * radix) xor Long.MIN_VALUE) >= (radix xor Long.MIN_VALUE)) 1L else 0L)
                        }
                        if (java.lang.Long.compare(biased, limit xor Long.MIN_VALUE) > 0) {
                            return null
                        }
                    }
                    // As in the 32-bit version, wraparound is detected by the unsigned sum coming
                    // out smaller than the scaled value. "18446744073709551615" is accepted and
                    // "18446744073709551616" returns null.
                    val scaled = result * radix
                    result = (digit.toLong() and 0xffffffffL) + scaled
                    if (java.lang.Long.compare(result xor Long.MIN_VALUE, scaled xor Long.MIN_VALUE) < 0) {
                        return null
                    }
                    i++
                }
                return Catalog(result)
            }
            return null
        }

        // Decodes exactly length bytes from 2 * length lowercase hex characters. Wrong length, a
        // null string, uppercase letters or any other character give null. For example, length 2
        // with "0aff" gives the bytes 0x0a and 0xff (stored as -1).
        @JvmStatic
        fun decodeHex(length: Int, hexString: String?): ByteArray? {
            if (hexString != null && hexString.length == length * 2) {
                for (i in 0 until hexString.length) {
                    val ch = hexString[i]
                    // The character range checks allow only '0' to '9' (':' follows '9') and 'a'
                    // to 'f' ('g' follows 'f').
                    if (('0' > ch || ch >= ':') && ('a' > ch || ch >= 'g')) {
                        return null
                    }
                }
                val bytes = ByteArray(length)
                var position = 0
                while (position < length) {
                    val charIndex = position * 2
                    val substring = hexString.substring(charIndex, charIndex + 2)
                    checkRadix(16)
                    // Each pair is parsed separately; Integer.parseInt gives 0..255, and toByte
                    // keeps the low 8 bits, so values above 127 become negative bytes.
                    bytes[position] = Integer.parseInt(substring, 16).toByte()
                    position += 1
                }
                return bytes
            }
            return null
        }

        // Starts a settings builder from the JsonDefault configuration and module, lets
        // builderAction change it, then validates the indent and freezes the result. Only the
        // fields copied here are carried over from the default.
        @JvmStatic
        fun buildJsonFormat(builderAction: UnaryFunction): Handshake {
            val defaultConfig = JsonDefault.instance
            val defaultBuilder = JsonSettingsBuilder()
            val configuration = defaultConfig.configuration
            defaultBuilder.encodeDefaults = configuration.encodeDefaults
            defaultBuilder.ignoreUnknownKeys = configuration.ignoreUnknownKeys
            defaultBuilder.prettyPrint = configuration.prettyPrint
            var indent = configuration.prettyPrintIndent
            defaultBuilder.prettyPrintIndent = indent
            defaultBuilder.classDiscriminator = configuration.classDiscriminator
            defaultBuilder.discriminatorMode = configuration.discriminatorMode
            defaultBuilder.explicitNulls = configuration.explicitNulls
            defaultBuilder.serializersModule = defaultConfig.serializersModule

            // The action runs on a builder already filled with defaults, so it only needs to set
            // what differs.
            builderAction.invoke(defaultBuilder)
            indent = defaultBuilder.prettyPrintIndent

            // The indent is compared with four spaces, the value the checks treat as unchanged. A
            // different indent without pretty printing is an error, and with pretty printing it
            // may contain only space, tab, CR and LF.
            if (!defaultBuilder.prettyPrint) {
                if (indent != "    ") {
                    throw IllegalArgumentException("Indent should not be specified when default printing mode is used")
                }
            } else if (indent != "    ") {
                for (ch in indent) {
                    if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                        throw IllegalArgumentException(
                            "Only whitespace, tab, newline and carriage return are allowed as pretty print symbols. Had " + indent
                        )
                    }
                }
            }

            // The JsonSettings constructor takes ignoreUnknownKeys before prettyPrint and
            // encodeDefaults, which is not the order the builder fields were set in above.
            val settings = JsonSettings(
                defaultBuilder.ignoreUnknownKeys,
                defaultBuilder.prettyPrint,
                defaultBuilder.encodeDefaults,
                defaultBuilder.prettyPrintIndent,
                defaultBuilder.classDiscriminator,
                defaultBuilder.explicitNulls,
                defaultBuilder.discriminatorMode
            )

            val module = defaultBuilder.serializersModule
            return Handshake(settings, module)
        }

        @JvmStatic
        fun ProtectedFileReader.subscribeWith(
            host: ThemedBaseActivity,
            statusHandler: UnaryFunction
        ) {
            // The flag true and statusHandler are wrapped in a StringCodec and registered with
            // host on this reader.
            this.register(host, StringCodec(true, statusHandler))
        }

        // Both checks are needed, since an activity can be finishing before it is destroyed.
        @JvmStatic
        fun isActivityAlive(activity: LifecycleHost): Boolean {
            return !activity.isFinishing && !activity.isDestroyed
        }

        // Waits for the next timeout to expire and removes it from the queue.
        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitTimeout(): TimeoutNode? {
            // TimeoutNode.head is a sentinel whose next is the earliest pending node; the queue is
            // read and changed only through it.
            val head = TimeoutNode.head!!
            val node = head.next
            // With an empty queue, the wait lasts up to the idle timeout. The head itself is
            // returned only if the queue is still empty and the full idle time in nanoseconds has
            // passed; null tells the caller to loop.
            if (node == null) {
                val startNanos = System.nanoTime()
                TimeoutNode.condition.await(TimeoutNode.idleTimeoutMillis, TimeUnit.MILLISECONDS)
                // The head is read again after waiting because other threads may have added nodes
                // meanwhile.
                val currentHead = TimeoutNode.head!!
                if (currentHead.next == null && System.nanoTime() - startNanos >= TimeoutNode.idleTimeoutNanos) {
                    return TimeoutNode.head
                }
                return null
            }
            // timeoutAt is an absolute System.nanoTime value, so the remaining wait is its
            // difference from now.
            val nowNanos = System.nanoTime()
            val waitNanos = node.timeoutAt - nowNanos
            // A node that isn't due yet stays in the queue. The thread waits only the remaining
            // time and returns null, so the caller checks again and handles early wakeups the same
            // way.
            if (waitNanos > 0L) {
                TimeoutNode.condition.await(waitNanos, TimeUnit.NANOSECONDS)
                return null
            }
            // A due node is unlinked from the head and its next cleared, so the returned node no
            // longer references the queue.
            val currentHead = TimeoutNode.head!!
            currentHead.next = node.next
            node.next = null
            return node
        }

        // Marks the list read-only after checkMutable. An empty list is exchanged for the shared
        // ProgrammeList.EMPTY, so callers must use the return value and not the argument.
        @JvmStatic
        fun sealList(list: ProgrammeList): ProgrammeList {
            list.checkMutable()
            list.isReadOnly = true
            if (list.length > 0) {
                return list
            }
            return ProgrammeList.EMPTY
        }

        // Builds a media item for one segment reference. The URI resolves channelRef.referenceUri
        // against the string httpDataSourceFactory, and position and length come from channelRef.
        @JvmStatic
        fun buildMediaItem(
            url: HttpStatusException,
            httpDataSourceFactory: String,
            channelRef: EnvelopeRequest,
            flags: Int
        ): MediaItem {
            val headers = Collections.EMPTY_MAP
            val regularUrl = UriUtils.resolveToUri(
                httpDataSourceFactory,
                channelRef.referenceUri
            )
            val position = channelRef.start
            val length = channelRef.length
            // The cache key falls back to the reference resolved against the first base URL when
            // url.cacheKey() is null; that fallback needs at least one base URL.
            val cacheKey = url.cacheKey()
            val key = cacheKey
                ?: UriUtils.resolveToUri((url.baseUrls.get(0) as UrlEntry).url, channelRef.referenceUri).toString()
            Checks.checkNotNull(regularUrl, "The uri must be set.")
            // The item is built with MissingTargetException.EMPTY in the slot after the null, and
            // with the given flags.
            return MediaItem(regularUrl, 0L, 1, null, MissingTargetException.EMPTY, position, length, key, flags, null)
        }

        // Header names must be non-empty and made only of printable ASCII from '!' to '~'. Spaces,
        // tabs and non-ASCII characters are rejected, with the offending code and index in the
        // message.
        @JvmStatic
        fun checkHeaderName(str: String) {
            if ((str.length) <= 0) {
                throw IllegalArgumentException("name is empty")
            }
            val count = str.length
            var index = 0
            while (index < count) {
                val ch = str[index]
                if ('!' > ch || ch >= '\u007f') {
                    val message = ChannelRef.format(
                        "Unexpected char %#04x at %d in header name: %s",
                        ch.code,
                        index,
                        str
                    )
                    throw IllegalArgumentException(message.toString())
                }
                index += 1
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Accepts radixes 2 to 36, the range covered by digits plus the letters a to z;
            // anything else throws with the range in the message.
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException(
                    k_2.q(radix, "radix ", " was not in valid range ").append(NumberRange(2, 36, 1)).toString()
                )
            }
        }

        // Values may be empty. They may contain tab and printable ASCII from space to '~'.
        @JvmStatic
        fun checkHeaderValue(value: String, name: String) {
            val length = value.length
            for (index in 0 until length) {
                val ch = value[index]
                if (ch != '\t' && (' ' > ch || ch >= '\u007f')) {
                    // For names that ChannelRef.isSensitiveHeader reports, the value is left out
                    // of the message so that it doesn't end up in logs or crash reports.
                    val message = ChannelRef.format("Unexpected char %#04x at %d in %s value", ch.code, index, name) +
                        (if (ChannelRef.isSensitiveHeader(name)) "" else ": " + value)
                    throw IllegalArgumentException(message)
                }
            }
        }

        // Closes the resource, attaching a close failure to the pending cause if there is one.
        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            // A null closeable is a no-op.
            if (closeable != null) {
                // With no pending failure, an exception from close propagates to the caller
                // unchanged.
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (e: Throwable) {
                    // With a pending failure, a close exception is attached to it as suppressed,
                    // so the original cause stays the one that is thrown.
                    ThrowableUtils.addSuppressed(cause, e)
                }
            }
        }

        // Looks up an emoji font content provider and builds an EmojiConfig for it. The result is
        // null when no suitable provider is found or its package can't be read.
        @JvmStatic
        fun createEmojiFontConfig(context: Context): EmojiConfig? {
            // From API 28 the Api28 subclass reads the signatures; both paths are given the
            // argument 28.
            val localPackageSignatures: PackageSignatures = if (Build.VERSION.SDK_INT >= 28) {
                PackageSignaturesApi28(28)
            } else {
                PackageSignatures(28)
            }
            val pm = context.packageManager
            Helpers.requireNonNull(
                pm,
                "Package manager required to locate emoji font provider"
            )
            // Providers are found by this action on content provider intents, not by a fixed
            // package name.
            val callIntent = Intent(
                "androidx.content.action.LOAD_EMOJI_FONT"
            )
            var bestInfo: ProviderInfo? = null
            // Only a provider from a system app is trusted.
            for (resolveInfo in pm.queryIntentContentProviders(callIntent, 0)) {
                val providerInfo = resolveInfo.providerInfo ?: continue
                val applicationInfo = providerInfo.applicationInfo
                // Flag bit 1 is ApplicationInfo.FLAG_SYSTEM. The loop stops at the first match, so
                // query order decides between several system providers.
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    bestInfo = providerInfo
                    break
                }
            }
            var providerConfig: y0_2? = null
            if (bestInfo != null) {
                try {
                    val authority = bestInfo.authority
                    val packageName = bestInfo.packageName
                    // The provider's package signatures become the certificate set of the font
                    // request, so only a provider signed with those certificates can serve the
                    // font.
                    val rawSignatures =
                        localPackageSignatures.getSignatures(
                            pm,
                            packageName
                        )
                    val certificateList = ArrayList<ByteArray>()
                    for (sig in rawSignatures) {
                        certificateList.add(sig.toByteArray())
                    }
                    // The certificates form a single set, wrapped in a one-element outer list, and
                    // the query string is fixed.
                    providerConfig = y0_2(
                        authority,
                        packageName,
                        "emojicompat-emoji-font",
                        Collections.singletonList(certificateList)
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // A package that disappears between the query and the signature lookup is
                    // logged and leads to a null result instead of a crash.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                }
            }
            return providerConfig?.let { config ->
                EmojiConfig(FontProviderRequest(context, config))
            }
        }

        @JvmStatic
        fun createPool(): ProgrammeList {
            return ProgrammeList(10)
        }

        // Mirrors findMinBy, building the SelectorFunction with flag 1, and keeps the item with
        // the largest selector value. With no items the result is null, and with one item selector
        // is never called.
        @JvmStatic
        fun findMaxBy(
            items: Iterable<*>,
            time: Long,
            selector: UnaryFunction,
            mapper: UnaryFunction
        ): Any? {
            val filtered = SequenceOps.filter(ListUtils.asSequence(items), SelectorFunction(selector, time, mapper, 1))
            val iterator = SequenceIterator(filtered)
            if (!iterator.hasNext()) return null
            var maxElem = iterator.next()
            if (!iterator.hasNext()) return maxElem
            @Suppress("UNCHECKED_CAST")
            var maxValue = selector.invoke(maxElem) as Comparable<Any?>
            do {
                val next = iterator.next()
                @Suppress("UNCHECKED_CAST")
                val nextValue = selector.invoke(next) as Comparable<Any?>
                // Strict less-than keeps the earliest of equal maxima; values 2, 5, 5 select the
                // second item.
                if (maxValue.compareTo(nextValue) < 0) {
                    maxElem = next
                    maxValue = nextValue
                }
            } while (iterator.hasNext())
            return maxElem
        }

        // Decodes the image, downsampling to maxSize (unless -1) and applying the EXIF orientation.
        @JvmStatic
        @Throws(IOException::class)
        fun decodeRotatedBitmap(artwork: ByteArray, size: Int, maxSize: Int): Bitmap {
            // Orientation defaults to 1 (normal), so missing or unreadable EXIF data means no
            // rotation.
            var rotation = 0
            var orientation = 1
            val options: BitmapFactory.Options?
            if (maxSize != -1) {
                // A bounds-only decode reads the image size without allocating pixels, so the
                // sample size can be chosen before the real decode.
                options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(artwork, 0, size, options)
                var max = Math.max(options.outWidth, options.outHeight)
                options.inJustDecodeBounds = false
                options.inSampleSize = 1
                // The sample size doubles until the longer side fits. For example, 4000 px with
                // maxSize 1000 gives 2000 at 2 and 1000 at 4, so the image decodes at a quarter of
                // its size.
                while (max > maxSize) {
                    options.inSampleSize *= 2
                    max /= 2
                }
            } else {
                options = null
            }
            // Only the first size bytes of artwork are decoded; with maxSize -1 no options are
            // passed and the image decodes at full size.
            var bitmap = BitmapFactory.decodeByteArray(artwork, 0, size, options)
            // The sample size is put back to 1 after decoding.
            if (options != null) {
                options.inSampleSize = 1
            }
            // BitmapFactory returns null instead of throwing on bad data, so that case is turned
            // into an exception here.
            if (bitmap == null) {
                throw ExceptionFactory.create("Could not decode image data", IllegalStateException())
            }
            // EXIF is read from the whole array, independent of the size used for decoding.
            val exif = ByteArrayInputStream(artwork).use { stream -> ExifReader(stream) }
            val attribute = exif.getAttribute("Orientation")
            // An Orientation value that can't be read as an int is ignored, so the default of 1 is
            // kept.
            if (attribute != null) {
                try {
                    orientation = attribute.getIntValue(exif.byteOrder)
                } catch (e: NumberFormatException) {
                }
            }
            // Orientations 3 and 4 rotate by 180, 6 and 7 by 90, and 5 and 8 by 270; only rotation
            // is applied, no flipping.
            when (orientation) {
                3, 4 -> rotation = 180
                5, 8 -> rotation = 270
                6, 7 -> rotation = 90
                else -> {}
            }
            // Unrotated images return the decoded bitmap itself, and rotated ones get a new bitmap
            // with width and height swapped for 90 and 270.
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            }
            return bitmap
        }

        // Parses IPv6 text between startIndex and endIndex into 16 bytes, or returns null on any
        // syntax error. Up to eight hex groups of 1 to 4 digits are allowed, with at most one "::"
        // and an optional trailing dotted IPv4 part.
        @JvmStatic
        fun parseIpv6(
            startIndex: Int,
            endIndex: Int,
            input: String
        ): InetAddress? {
            val result = ByteArray(16)
            var bytesFilled = 0
            // suffix holds the byte offset right after a "::". It stays -1 when there is none,
            // which means all 16 bytes must be written.
            var suffix = -1
            var groupStart = -1
            var pos = startIndex
            while (pos < endIndex) {
                // Reaching 16 bytes with input left over means too many groups.
                if (bytesFilled == 16) {
                    return null
                }
                val afterSeparator = pos + 2
                // Match a mid-address :: separator
                if (afterSeparator <= endIndex && StringUtils2.regionMatchesAt(
                        pos,
                        input,
                        "::",
                        false
                    )
                ) {
                    // A second "::" is ambiguous and rejected.
                    if (suffix != -1) {
                        return null
                    }
                    // The "::" stands for at least one zero group, so two bytes are reserved
                    // before suffix is recorded.
                    bytesFilled += 2
                    suffix = bytesFilled
                    // A trailing "::", as in "1::", ends parsing here, since no group follows.
                    if (afterSeparator == endIndex) {
                        break
                    }
                    groupStart = afterSeparator
                } else {
                    // After the first group, each group must be preceded by ':'. The only other
                    // delimiter allowed is '.', which turns the group just read into the start of
                    // an IPv4 part.
                    if (bytesFilled != 0) {
                        if (!StringUtils2.regionMatchesAt(
                                pos,
                                input,
                                ":",
                                false
                            )
                        ) {
                            if (StringUtils2.regionMatchesAt(
                                    pos,
                                    input,
                                    ".",
                                    false
                                )
                            ) {
                                // The last group is an embedded IPv4 address.
                                var v4Pos = bytesFilled - 2
                                // The IPv4 part restarts at that group's first character and
                                // overwrites its two bytes, writing one byte per decimal
                                // component.
                                val v4Start = v4Pos
                                while (groupStart < endIndex) {
                                    if (v4Pos == 16) {
                                        return null
                                    }
                                    // Read a delimiter.
                                    if (v4Pos != v4Start) {
                                        if (input[groupStart] != '.') {
                                            return null
                                        }
                                        groupStart += 1
                                    }
                                    // Read 1 or more decimal digits for an IPv4 component.
                                    var componentValue = 0
                                    var lookahead = groupStart
                                    while (lookahead < endIndex) {
                                        val c = input[lookahead]
                                        if (c.code < 48 || c.code > 57) {
                                            break
                                        }
                                        // A zero followed by more digits is rejected, so "01" is
                                        // invalid while "0" and "10" are fine.
                                        if (componentValue == 0 && groupStart != lookahead) {
                                            return null
                                        }
                                        componentValue = componentValue * 10 + c.code - 48
                                        if (componentValue > 255) {
                                            return null
                                        }
                                        lookahead += 1
                                    }
                                    // Each component needs at least one digit, so "1..2" and a
                                    // trailing '.' fail.
                                    if (lookahead - groupStart == 0) {
                                        return null
                                    }
                                    result[v4Pos] = componentValue.toByte()
                                    v4Pos++
                                    groupStart = lookahead
                                }
                                // Exactly four components must have been written, the two
                                // overwritten bytes plus two more. They then count as the last two
                                // groups and parsing stops.
                                if (v4Pos == bytesFilled + 2) {
                                    bytesFilled += 2
                                    break
                                }
                            }
                            // Any other delimiter, or an IPv4 part of the wrong length, makes the
                            // whole address invalid.
                            return null
                        }
                        pos += 1
                    }
                    groupStart = pos
                }
                // Reads up to the next non-hex character; ChannelRef.parseHexDigit returns -1 for
                // non-hex characters.
                var groupValue = 0
                pos = groupStart
                while (pos < endIndex) {
                    val hexDigit = ChannelRef.parseHexDigit(input[pos])
                    if (hexDigit == -1) {
                        break
                    }
                    groupValue = (groupValue shl 4) + hexDigit
                    pos += 1
                }
                val groupLength = pos - groupStart
                // An empty group or one over four digits is rejected; "12345" fails, while "0" and
                // "ffff" pass.
                if (groupLength == 0 || groupLength > 4) {
                    return null
                }
                // The group is stored big-endian across two bytes.
                val next = bytesFilled + 1
                result[bytesFilled] = (0xff and (groupValue ushr 8)).toByte()
                bytesFilled += 2
                result[next] = (groupValue and 0xff).toByte()
            }
            // With a "::", the groups after it are moved to the end and the gap is zero-filled.
            // For "1::2", bytesFilled is 6 and suffix is 4, so bytes 4..5 move to 14..15 and bytes
            // 4..13 become zero.
            if (bytesFilled != 16) {
                if (suffix == -1) {
                    return null
                }
                val moved = bytesFilled - suffix
                System.arraycopy(result, suffix, result, 16 - moved, moved)
                Arrays.fill(result, suffix, 16 - bytesFilled + suffix, 0.toByte())
            }
            // The byte array is exactly 16 long here, so getByAddress does no name lookup and
            // can't fail on length.
            return InetAddress.getByAddress(result)
        }

        // Before API 28 it tracks the last key event and the views that captured key codes, stored
        // in a manager kept as a tag on view. From API 28 it always returns false.
        @JvmStatic
        fun dispatchUnhandledKey(view: View, event: KeyEvent): Boolean {
            val reflectedField = AccessibilityUtil.reflectedField
            if (Build.VERSION.SDK_INT < 28) {
                val listenerViews = UnhandledKeyManager.listenerViews
                var unhandledKeyManager =
                    view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyManager?
                var reference: WeakReference<*>? = null
                // The manager is created once per view and reused, kept in a view tag.
                if (unhandledKeyManager == null) {
                    unhandledKeyManager = UnhandledKeyManager()
                    unhandledKeyManager.trackedViews = null
                    unhandledKeyManager.capturedKeys = null
                    unhandledKeyManager.lastEvent = null
                    view.setTag(R.id.tag_unhandled_key_event_manager, unhandledKeyManager)
                }
                val weakReference = unhandledKeyManager.lastEvent
                // The weak reference to the last event prevents the same event from being
                // processed twice as it passes through nested dispatch, without keeping the event
                // alive.
                if (weakReference == null || weakReference.get() !== event) {
                    unhandledKeyManager.lastEvent = WeakReference(event)
                    if (unhandledKeyManager.capturedKeys == null) {
                        unhandledKeyManager.capturedKeys = SparseArray()
                    }
                    val sparseArray = unhandledKeyManager.capturedKeys!!
                    // Action 1 is KeyEvent.ACTION_UP, which ends the capture, so the entry for
                    // that key code is taken out of the map.
                    if (event.action == 1) {
                        val keyIndex = sparseArray.indexOfKey(event.keyCode)
                        if (keyIndex >= 0) {
                            reference = sparseArray.valueAt(keyIndex) as WeakReference<*>
                            sparseArray.removeAt(keyIndex)
                        }
                    }
                    // For other actions the captured view is only looked up, and its entry stays
                    // in place.
                    if (reference == null) {
                        reference = sparseArray.get(event.keyCode) as WeakReference<*>?
                    }
                    if (reference != null) {
                        val view2 = reference.get() as View?
                        if (view2 != null && view2.isAttachedToWindow) {
                            val viewTag =
                                view2.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (viewTag != null) {
                                val lastIndex = viewTag.size - 1
                                if (lastIndex >= 0) {
                                    viewTag[lastIndex]!!.javaClass
                                    throw ClassCastException()
                                }
                            }
                        }
                        // True is returned whenever a captured reference existed for this key
                        // code, even if the view was cleared or is no longer attached to a window.
                        return true
                    }
                }
            }
            return false
        }

        // Compares two characters, optionally ignoring case.
        @JvmStatic
        fun charsEqual(ch: Char, pattern: Char, ignoreCase: Boolean): Boolean {
            if (ch == pattern) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            // Upper-case forms are compared first, then the lower-case forms of those, since some
            // characters match in only one of the two mappings.
            val upper = Character.toUpperCase(ch)
            val patternUpper = Character.toUpperCase(pattern)
            return upper == patternUpper || Character.toLowerCase(upper) == Character.toLowerCase(patternUpper)
        }

        @JvmStatic
        fun capturedClass(descriptor: ElementDescriptor): ClassRef? {
            if (descriptor is DescriptorWrapper) {
                return capturedClass(descriptor.original)
            }
            return null
        }

        // Before API 31 no distance is available, so 0 is reported as if the effect were at rest.
        @JvmStatic
        fun getEdgeDistance(edgeEffect: EdgeEffect): Float {
            val result: Float
            if (Build.VERSION.SDK_INT >= 31) {
                result = SessionToken.getDistance(edgeEffect)
            } else {
                result = 0.0f
            }
            return result
        }

        @JvmStatic
        fun buildRtpMediaItem(port: Int): MediaItem {
            val deviceInfo = RtpConstants.deviceInfo
            val locale = Locale.US
            val uri = Uri.parse("rtp://0.0.0.0:" + port)
            val headers = Collections.EMPTY_MAP
            return MediaItem(uri, 0L, 1, null, headers, 0L, -1L, null, 0, null)
        }

        // Returns the value as a Long if it is a whole number within the exact double range.
        @JvmStatic
        fun toIntegralLong(obj: Any?): Long? {
            val outputObj = obj as? Number
            if (outputObj != null) {
                val doubleVal = outputObj.toDouble()
                // NaN and infinities are rejected, as are fractions and magnitudes over 2^53 - 1.
                // For example, 3.0 gives 3, while 3.5 and 9007199254740992 give null.
                if (!doubleVal.isNaN() && !doubleVal.isInfinite() && doubleVal == kotlin.math.floor(doubleVal) && Math.abs(
                        doubleVal
                    ) <= 9007199254740991.0
                ) {
                    // toLong is applied to the original Number, so a Long input keeps its exact
                    // value instead of going through the double.
                    return outputObj.toLong()
                }
            }
            return null
        }

        // Covers both Java notions, so no-break spaces, which isSpaceChar accepts but isWhitespace
        // does not, also count.
        @JvmStatic
        fun isWhitespaceOrSpace(ch: Char): Boolean {
            return Character.isWhitespace(ch) || Character.isSpaceChar(ch)
        }
    }
}
