/*
 * Packs many callbacks into one function object: the integer kind picks a branch, and the two
 * captured values plus the call's input are cast to the types that branch expects. Most branches
 * pass the three values straight to a static helper and return its result. A few branches act
 * inline: removing a posted Runnable, cancelling a matching running import, removing a session by
 * id, forwarding a connection state, or applying a theme. Kind 0 streams an EPG JSON document into
 * a sorted list of Programme entries. A kind paired with values of other types fails with
 * ClassCastException only when invoked.
 */
package app.home

import android.content.Context
import android.text.Editable
import android.util.DisplayMetrics
import android.util.JsonReader
import android.util.JsonToken
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.u_2

import com.valvitix.direct.R

import com.monetization.ads.mediation.interstitial.c_2

import app.guide.Programme
import app.importstate.SourceHelper

import dev.valvitix.prototype.HomeActivity

import app.collections.IdQueue

import app.ui.ContentLoader
import app.ui.ImportState
import app.ui.LibraryViewModel
import app.ui.ThemeOption
import app.ui.VpnConnection
import app.ui.setThemeMode

import app.dispatch.HandlerDispatcher

import yads.ad1
import yads.af5
import yads.bc1
import yads.bc3
import yads.bx1
import yads.dc1
import yads.dv0
import yads.e46
import yads.hf1
import yads.hp2
import yads.it2
import yads.j84
import yads.jm4
import yads.jt5
import yads.jv0
import yads.jz0
import yads.k84
import yads.kz0
import yads.md2
import yads.mm1
import yads.np2
import yads.np3
import yads.nr5
import yads.om1
import yads.p21
import yads.pb1
import yads.pn5
import yads.pr5
import yads.pt3
import yads.qk1
import yads.qn5
import yads.qq1
import yads.qt3
import yads.rs
import yads.u51
import yads.ur5
import yads.uv
import yads.v21
import yads.vc3
import yads.vt5
import yads.w21
import yads.w52
import yads.wm3
import yads.wq1
import yads.wr5
import yads.xk5
import yads.yr5
import yads.ze5

// One function object whose behaviour is chosen by [kind]; [target] and [argument] are the captured values.
class CallbackDispatcher(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val argument: Any?) : (Any?) -> Any? {
  /**
   * Builds the kind 0 EPG parser, with the callback as target and the channel as argument; the
   * helper parameter is not stored.
   */
  constructor(callback: () -> Unit, helper: SourceHelper, channel: SourceChannel) : this(0, callback, channel)
  @Suppress("UNCHECKED_CAST")
  override fun invoke(input: Any?): Any? {
    // Any kind not matched below, including negative values or values above 28, falls through to
    // the theme branch at the end.
    when (kind) {
      1 -> return c_2.a(target as md2, argument as c_2, input as np3)
      // removeCallbacks returns nothing, so run maps its result to Unit.
      2 -> return (target as HandlerDispatcher).handler.removeCallbacks(argument as Runnable).run { Unit }
      3 -> return ad1.a(target as ad1, argument as (Any?) -> Any?, input as Editable)
      4 -> return af5.a(target as af5, argument as ze5, input as Throwable)
      5 -> return dv0.a(target as IdQueue<*>, argument as w52, input as jv0)
      6 -> return hf1.a(target as hf1, argument as p21, input as String)
      7 -> return jz0.a(target as Int, argument, input as List<*>)
      8 -> return k84.a(target as k84, argument as j84, input as np2)
      9 -> return kz0.a(target as dv0, argument as (Any?) -> Any?, input as nr5)
      10 -> return om1.a(target as w52, argument as String, input as mm1)
      11 -> return pb1.a(target as pb1, argument as dc1, input as bc1)
      12 -> return pr5.a(target as pr5, argument as wr5, input as String)
      13 -> return qk1.a(target as (Any?) -> Any?, argument as bc3, input as it2)
      14 -> return qn5.a(target as kotlin.jvm.internal.v_2, argument as pn5, input as nr5)
      15 -> return qq1.a(target as qq1, argument as wq1, input as Long)
      16 -> return qt3.a(target as qt3, argument as pt3, input as np2)
      17 -> return rs.b(target as w21, argument as uv, input as View)
      18 -> return u51.a(target as bx1, argument as DisplayMetrics, input as Long)
      19 -> return ur5.a(target as ur5, argument as (Any?) -> Any?, input as nr5)
      20 -> return v21.a(target as v21, argument as View, input as Double)
      21 -> return vc3.a(target as Context, argument as String, input as String)
      22 -> return vt5.a(target as vt5, argument as jt5, input as jm4)
      23 -> return wm3.a(target as md2, argument as wm3, input as np3)
      24 -> return xk5.a(target as xk5, argument as hp2, input as e46)
      25 -> return yr5.a(target as yr5, argument as String, input as nr5)
      26 -> return (target as ContentLoader).run {
        val operation = argument as String
        // The lock makes the check and the reset one step, so a concurrent state change cannot
        // slip in between them.
        synchronized(lock) {
          val current = state.current() as ImportState
          // Cancels only when the named operation is the one currently running; otherwise the call
          // does nothing and returns Unit.
          if (current.operation == operation && current.running) {
            pending?.job?.cancel(null)
            pending = null
            // Clears the job references after publishing the cancelled prompt, so later calls see
            // no pending work.
            state.updateState(null, current.copy(prompt = R.string.import_cancelled))
            job = null
          }
        }
      }
      27 -> return (target as LibraryViewModel).run {
        val id = argument as String
        // Returns Unit whatever remove yields.
        sessionManager.remove(id)
        Unit
      }
      // The connection's state is read at invoke time, not when the dispatcher was built.
      28 -> {
        (target as (Any?) -> Any?).invoke((argument as VpnConnection).state)
        return Unit
      }
      0 -> {
        val reader = input as JsonReader
        val programmes = mutableListOf<Programme>()
        // Only the top-level "epg_listings" key is read; every other key's value is skipped whole.
        reader.beginObject()
        while (reader.hasNext()) {
          if (reader.nextName() != "epg_listings") {
            reader.skipValue()
            continue
          }
          reader.beginArray()
          // The callback runs once per listing, before that listing is read.
          while (reader.hasNext()) {
            (target as () -> Unit).invoke()
            val fields = mutableMapOf<String, String>()
            reader.beginObject()
            while (reader.hasNext()) {
              val name = reader.nextName()
              when (reader.peek()) {
                // Numbers are kept as their text, so timestamps are parsed later with
                // toLongOrNull.
                JsonToken.STRING, JsonToken.NUMBER -> fields[name] = reader.nextString()
                // Booleans become "true" or "false"; nulls, arrays and nested objects are skipped.
                JsonToken.BOOLEAN -> fields[name] = reader.nextBoolean().toString()
                else -> reader.skipValue()
              }
            }
            reader.endObject()
            // Timestamps are seconds turned into milliseconds: "60" gives 60000. A missing or
            // non-numeric start drops the listing; continue is safe here because its object is
            // already closed.
            val start = fields["start_timestamp"]?.toLongOrNull()?.times(1000) ?: continue
            // stop_timestamp wins, and end_timestamp is used only when stop_timestamp is absent.
            val stop = (fields["stop_timestamp"] ?: fields["end_timestamp"])?.toLongOrNull()?.times(1000) ?: continue
            // Listings with stop equal to or before start are dropped; a missing title or
            // description decodes from an empty string.
            if (stop > start) programmes += Programme((argument as SourceChannel).epgId, start, stop, SourceHelper.decodeBase64(fields["title"] ?: ""), SourceHelper.decodeBase64(fields["description"] ?: ""))
          }
          reader.endArray()
        }
        reader.endObject()
        // The result is a new sorted list, ordered by the u_2(2) comparator.
        return programmes.sortedWith(u_2(2))
      }
      else -> {
        // Applies the chosen theme, then puts focus back on the button that was used.
        val activity = target as HomeActivity
        val button = argument as Button
        val option = input as ThemeOption
        setThemeMode(activity, option)
        button.requestFocus()
        return Unit
      }
    }
  }
}
