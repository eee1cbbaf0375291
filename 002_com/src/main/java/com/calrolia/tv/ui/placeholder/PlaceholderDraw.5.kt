/*
 * Draws one of four fixed line-art glyphs from hard-coded coordinates given in units of u, so
 * changing u resizes the whole glyph. Each branch issues its own draw calls in ink and shares no
 * state with the others.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Paints the small glyph for each placeholder kind, centred on the origin and scaled by u.
internal fun DrawScope.drawQuietGlyph(glyph: QuietGlyph, ink: Color, u: Float) {
    when (glyph) {
        QuietGlyph.FILM -> {
            drawRoundRect(
                color = ink, topLeft = Offset(-11f * u, -8f * u), size = Size(22f * u, 16f * u),
                cornerRadius = CornerRadius(2f * u), style = Stroke(width = u * 1.3f),
            )
            // Perforation channels + a dot column each side reading as the hole rows.
            drawLine(ink, Offset(-6.8f * u, -8f * u), Offset(-6.8f * u, 8f * u), strokeWidth = u * 1.0f)
            drawLine(ink, Offset(6.8f * u, -8f * u), Offset(6.8f * u, 8f * u), strokeWidth = u * 1.0f)
            // Dots at y = -4.5u, 0 and 4.5u sit at x = ±9u, between the frame edge at ±11u and the
            // channel lines at ±6.8u.
            listOf(-4.5f, 0f, 4.5f).forEach { y ->
                drawCircle(ink, radius = u * 0.9f, center = Offset(-9f * u, y * u))
                drawCircle(ink, radius = u * 0.9f, center = Offset(9f * u, y * u))
            }
            // The 9.2u by 6.8u inner picture is filled at 0.55 alpha so it reads lighter than the
            // frame.
            drawRoundRect(
                color = ink, topLeft = Offset(-4.6f * u, -3.4f * u), size = Size(9.2f * u, 6.8f * u),
                cornerRadius = CornerRadius(0.8f * u), alpha = 0.55f,
            )
        }
        // The perforation runs 14u at x = -2.6u and alternates dashes 1.6u on and 1.9u off.
        QuietGlyph.TICKET -> {
            drawRoundRect(
                color = ink, topLeft = Offset(-11f * u, -7f * u), size = Size(22f * u, 14f * u),
                cornerRadius = CornerRadius(2.4f * u), style = Stroke(width = u * 1.3f),
            )
            // A dashed perforation separating stub from ticket.
            drawLine(
                ink, Offset(-2.6f * u, -7f * u), Offset(-2.6f * u, 7f * u), strokeWidth = u * 1.0f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(u * 1.6f, u * 1.9f)),
            )
            // A punch mark and two rule lines on the stub.
            drawCircle(ink, radius = u * 1.5f, center = Offset(4.6f * u, 0f))
            // These rule lines lie left of the perforation, from x = -8.4u to -5.2u, while the
            // punch mark sits right of it at x = 4.6u.
            drawLine(ink, Offset(-8.4f * u, -2.4f * u), Offset(-5.2f * u, -2.4f * u), strokeWidth = u * 1f)
            drawLine(ink, Offset(-8.4f * u, 0.6f * u), Offset(-5.2f * u, 0.6f * u), strokeWidth = u * 1f)
        }
        QuietGlyph.NOTE -> {
            // A beam joining two stems.
            fillPoly(ink, 1f, listOf(
                Offset(-3.2f * u, -7f * u), Offset(8.5f * u, -8.8f * u),
                Offset(8.5f * u, -5.2f * u), Offset(-3.2f * u, -3.4f * u),
            ))
            // Each stem's top meets a beam corner: this one spans x = -4.5u to -3.2u and runs from
            // y = -7u down to 6.4u, while the right one ends at 4.2u.
            drawRect(ink, Offset(-4.5f * u, -7f * u), Size(1.3f * u, 13.4f * u))
            drawRect(ink, Offset(7.2f * u, -8.8f * u), Size(1.3f * u, 13f * u))
            // The head calls get y values 6.6u and 4.4u, just past where the stems end.
            ovalAt(ink, -6.2f * u, 6.6f * u, 3f * u, 2.3f * u)
            ovalAt(ink, 5.5f * u, 4.4f * u, 3f * u, 2.3f * u)
        }
        // The bar spans -4.5u to 4.5u, and the plates' inner edges at ±5.6u overlap it by 1.1u;
        // the collars reach out to ±11u, with each pair mirrored about x = 0.
        QuietGlyph.DUMBBELL -> {
            drawRoundRect(ink, Offset(-4.5f * u, -1.4f * u), Size(9f * u, 2.8f * u), CornerRadius(1f * u))
            drawRoundRect(ink, Offset(-8.6f * u, -4.6f * u), Size(3f * u, 9.2f * u), CornerRadius(1f * u))
            drawRoundRect(ink, Offset(5.6f * u, -4.6f * u), Size(3f * u, 9.2f * u), CornerRadius(1f * u))
            drawRoundRect(ink, Offset(-11f * u, -3f * u), Size(1.9f * u, 6f * u), CornerRadius(0.8f * u))
            drawRoundRect(ink, Offset(9.1f * u, -3f * u), Size(1.9f * u, 6f * u), CornerRadius(0.8f * u))
        }
    }
}
