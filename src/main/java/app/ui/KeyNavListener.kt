/*
 * Turns D-pad and back keys into focus moves and item actions for a `LiveBrowserView`, with the
 * integer mode fixed at construction choosing the key map. Modes 0 and the fallback mode ask
 * `handleSelectKey` first and otherwise act only on key-down. Mode 1 handles just back and left.
 * Returning true consumes the event, and false lets the default focus search run.
 */
package app.ui

import android.view.KeyEvent
import android.view.View

internal class KeyNavListener(
    val host: LiveBrowserView,
    val mode: Int,
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
      return when (mode) {
      0 -> {
      // A non-null result from `handleSelectKey` is returned as is. Otherwise every key-up is left
      // unconsumed, so each press is handled once, on key-down.
      LiveBrowserView.handleSelectKey(view, keyCode, event)
          ?: if (event.action != KeyEvent.ACTION_DOWN) false
          else when (keyCode) {
              KeyEvent.KEYCODE_DPAD_UP -> {
                  host.focusAboveFilters()
                  true
              }
              KeyEvent.KEYCODE_DPAD_DOWN -> host.scrollToSelectedCategory(view)
              KeyEvent.KEYCODE_DPAD_LEFT -> {
                  // Takes the last shown and enabled filter in the map's iteration order. If none
                  // qualify, nothing gains focus, but left is still consumed.
                  host.filterButtons.values
                      .filter { button -> button.isShown && button.isEnabled }
                      .lastOrNull()
                      ?.requestFocus()
                  true
              }
              KeyEvent.KEYCODE_DPAD_RIGHT -> {
                  host.itemActions(null, view)
                  true
              }
              else -> false
          }
      }
      1 -> {
        val actions = host.itemActions
          when {
              keyCode == KeyEvent.KEYCODE_BACK -> {
                  // Back is consumed on both key-down and key-up but acts only on key-up, so one
                  // press opens the actions once.
                  if (event.action == KeyEvent.ACTION_UP) actions(host.selectedItem?.id, view)
                  true
              }
              keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN -> {
                  actions(host.selectedItem?.id, view)
                  true
              }
              else -> false
          }
      }
      else -> {
        val buttons = host.filterButtons
      LiveBrowserView.handleSelectKey(view, keyCode, event)
          ?: if (event.action != KeyEvent.ACTION_DOWN) false
          else when (keyCode) {
              KeyEvent.KEYCODE_DPAD_UP -> {
                  host.focusAboveFilters()
                  true
              }
              KeyEvent.KEYCODE_DPAD_DOWN -> host.scrollToSelectedCategory(view)
              KeyEvent.KEYCODE_DPAD_LEFT -> {
                  val visibleButtons = buttons.values.filter { button -> button.isShown && button.isEnabled }
                  val index = visibleButtons.indexOf(view)
                  // An index of 0 (the first button) or -1 (the view is not among the visible
                  // buttons) moves nothing, but the key is still consumed.
                  if (index > 0) visibleButtons[index - 1].requestFocus()
                  true
              }
              KeyEvent.KEYCODE_DPAD_RIGHT -> {
                  val visibleButtons = buttons.values.filter { button -> button.isShown && button.isEnabled }
                  val index = visibleButtons.indexOf(view)
                  // With three visible buttons, index 0 or 1 moves to the next button, while index
                  // 2 (the last) or -1 (not found) sends focus to the search button.
                  if (index in visibleButtons.indices && index < visibleButtons.lastIndex) {
                      visibleButtons[index + 1].requestFocus()
                  } else {
                      host.searchButton.requestFocus()
                  }
                  true
              }
              else -> false
          }
      }
      }
    }
}
