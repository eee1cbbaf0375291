/*
 * Describes the geometry of each placeholder template as an immutable holder of numbers, flags and
 * lists, with one class per template under a sealed interface, so a when over a TemplateSpec can
 * cover every variant without an else branch. The classes hold only val properties and have no
 * methods. Repeated parts such as glow lines, trees, bars, rays, contours and birds are nested
 * classes inside the variant that uses them. None are data classes, so two specs with equal fields
 * still compare unequal under == and hash by identity.
 */
package com.calrolia.tv.ui.placeholder

/** The geometry of one placeholder template. */
sealed interface TemplateSpec {
    class HorizonSun(
        val hyF: Float, val srM: Float, val sxF: Float, val dip: Boolean,
        val syF: Float, val glow: List<GlowLine>,
    ) : TemplateSpec { class GlowLine(val wF: Float, val spreadVb: Float) }
    class Orbit(
        val cxF: Float, val cyF: Float, val prM: Float, val specks: List<Speck>,
        val rings: Int, val rotDeg: Float, val moonAngRad: Float,
    ) : TemplateSpec
    class Burst(val cxF: Float, val cyF: Float, val n: Int, val rotRad: Float, val k: Int) : TemplateSpec
    class NoirCone(val axF: Float, val hwF: Float, val figureJitter: Float) : TemplateSpec
    class Mountains(
        val moonLeft: Boolean, val moonYF: Float, val ridge1: List<Float>, val ridge2: List<Float>,
        val trees: List<Tree>, val dotXF: Float,
    ) : TemplateSpec { class Tree(val xF: Float, val yF: Float) }
    class CityBars(
        val moonXF: Float, val moonYF: Float,
        val bars: List<Bar>, val litIndex: Int,
    ) : TemplateSpec { class Bar(val hF: Float, val haze: Boolean) }
    /**
     * Undersea nests two element types, Ray and Speck2, and each one carries its own alpha as a
     * Float.
     */
    class Undersea(
        val rays: List<Ray>, val bubbles: List<Speck2>, val fishXF: Float, val fishYF: Float,
    ) : TemplateSpec {
        class Ray(val x0F: Float, val w0Vb: Float, val driftF: Float, val driftNeg: Boolean, val w1Mult: Float, val alpha: Float)
        class Speck2(val xF: Float, val yF: Float, val rVb: Float, val alpha: Float)
    }
    class MapPath(
        val contours: List<Contour>, val x1F: Float, val y1F: Float,
        val x2F: Float, val y2F: Float, val c1xF: Float, val c1yF: Float, val c2xF: Float, val c2yF: Float,
    ) : TemplateSpec { class Contour(val cxF: Float, val cyF: Float, val rxF: Float, val ryF: Float) }
    class Silhouette(
        val bandYF: Float, val groundYF: Float, val figureXF: Float,
        val birds: List<Bird>, val starXF: Float, val starYF: Float,
    ) : TemplateSpec { class Bird(val xF: Float, val yF: Float) }
    class Comet(
        val specks: List<Speck>, val hxF: Float, val hyF: Float, val txF: Float, val tyF: Float,
    ) : TemplateSpec
    class Jags(val n: Int, val offsets: List<Float>) : TemplateSpec
    class Concentric(val cxF: Float, val cyF: Float, val n: Int, val stepM: Float, val accIndex: Int) : TemplateSpec
}
