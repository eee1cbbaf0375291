package com.calrolia.tv.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The mode's reel-level reading state: the scroll, the laid-out controls and the one that
 * holds focus. It models the reel as the spans of its controls in scroll space.
 */
@Stable
class SettingsReading(private val scroll: ScrollState) {

  private val controls = linkedMapOf<Any, LayoutCoordinates>()
  private var viewport: LayoutCoordinates? = null
  private var focusedKey: Any? = null

  /**
   * How focus arrived on the current control; passed on when placing the block. Set to the
   * key's direction when a D-pad step finds nowhere to move.
   */
  var arrival: SettingsReadingWalk.Arrival = SettingsReadingWalk.Arrival.OPENING

  fun attachViewport(coordinates: LayoutCoordinates) {
    viewport = coordinates
  }

  fun register(key: Any, coordinates: LayoutCoordinates) {
    controls[key] = coordinates
  }

  fun unregister(key: Any) {
    controls.remove(key)
    // With the focused control gone, stepFor returns null until another control takes focus.
    if (focusedKey == key) focusedKey = null
  }

  fun focused(key: Any, isFocused: Boolean) {
    // A lost focus clears only its own key, so a late blur from an earlier control keeps the newer
    // focus.
    if (isFocused) focusedKey = key else if (focusedKey == key) focusedKey = null
  }

  /** Every attached control in reel space, sorted by top; null until the viewport is attached. */
  private fun layout(): List<Pair<Any, SettingsReadingWalk.Span>>? {
    val viewport = viewport?.takeIf { it.isAttached } ?: return null
    // Detached controls stay registered but are left out of the reel until attached again.
    return controls.filterValues { it.isAttached }
      .map { (key, coordinates) ->
        val top = viewport.localPositionOf(coordinates, Offset.Zero).y + scroll.value
        key to SettingsReadingWalk.Span(top, top + coordinates.size.height)
      }
      .sortedBy { it.second.top }
  }

  private fun viewportHeight(): Float? {
    val viewport = viewport?.takeIf { it.isAttached } ?: return null
    return viewport.size.height.toFloat()
  }

  // The scroll's maximum stays at Int.MAX_VALUE until the content has been measured.
  private fun contentHeight(viewport: Float): Float? {
    val max = scroll.maxValue
    // The content height is the largest scroll plus one viewport, so a maximum of 1200 with a
    // 600px viewport gives 1800.
    return if (max == Int.MAX_VALUE) null else max + viewport
  }

  /**
   * Where the reading block would sit for [key], in that control's own coordinates. Null when
   * the reel has not been measured yet or [key] is not laid out.
   */
  fun blockRectFor(key: Any): Rect? {
    val laid = layout() ?: return null
    val index = laid.indexOfFirst { it.first == key }
    if (index < 0) return null
    val vh = viewportHeight() ?: return null
    val content = contentHeight(vh) ?: return null
    val spans = laid.map { it.second }
    val block = SettingsReadingWalk.blockFor(spans, index, content, vh, arrival)
    val own = spans[index]
    val width = controls[key]?.size?.width?.toFloat() ?: 0f
    // Subtracting the control's top moves the block into its own coordinates: a block top of 320
    // over a control at 340 gives -20.
    return Rect(0f, block.top - own.top, width, block.bottom - own.top)
  }

  // D-pad up and down animate the scroll one step. With nowhere to step, the direction is
  // kept as the arrival and the key is left unhandled.
  fun onKey(event: KeyEvent, scope: CoroutineScope): Boolean {
    // Only key-down counts, so one press never steps twice.
    if (event.type != KeyEventType.KeyDown) return false
    val down = when (event.key) {
      Key.DirectionDown -> true
      Key.DirectionUp -> false
      else -> return false
    }
    val target = stepFor(down)
    if (target != null) {
      scope.launch { scroll.animateScrollTo(target.roundToInt()) }
      return true
    }
    arrival = if (down) SettingsReadingWalk.Arrival.DOWN else SettingsReadingWalk.Arrival.UP
    // Returning false lets the key go on to the default focus handling.
    return false
  }

  /**
   * The scroll target for one step from the focused control, down or up as [down] says. Null
   * when there is no step, no control has focus, or the reel has not been measured yet.
   */
  fun stepFor(down: Boolean): Float? {
    val laid = layout() ?: return null
    val focused = laid.indexOfFirst { it.first == focusedKey }
    if (focused < 0) return null
    val vh = viewportHeight() ?: return null
    val content = contentHeight(vh) ?: return null
    return SettingsReadingWalk.stepFor(laid.map { it.second }, focused, scroll.value.toFloat(), vh, content, down)
  }

}
