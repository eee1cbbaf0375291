/*
 * Turns pointer Enter events over the rail into open requests by incrementing a shared Int state,
 * so every accepted hover produces a new value; hovers with no recent real pointer movement are
 * ignored.
 */
package com.calrolia.tv.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calrolia.tv.designsystem.PointerActivity

private class RailHoverHandler(
    private val railOpenRequest: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops for as long as the pointer-input coroutine lives and stops only when it is
            // cancelled.
            while (true) {
                val e = awaitPointerEvent()
                // Открытие панели по hover разрешаем только если реальное движение
                // было в окне 1.5 сек (см. PointerActivity).
                if (e.type == PointerEventType.Enter && PointerActivity.movedWithin(1_500L)) railOpenRequest.value++
            }
        }
    }
}
