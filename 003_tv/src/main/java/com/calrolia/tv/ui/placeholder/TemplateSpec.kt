package com.calrolia.tv.ui.placeholder

/**
 * The seeded structural dimensions of one placeholder template: proportions, jitters, angles, counts and
 * lengths. Each implementation carries the values for one kind of scene.
 */
sealed interface TemplateSpec {

    /** A horizon line with a sun and horizontal afterglow lines. */
    class HorizonSun(
        val hyF: Float, val srM: Float, val sxF: Float, val dip: Boolean, val syF: Float,
        /** The seeded afterglow lines. */
        val glow: List<GlowLine>,
    ) : TemplateSpec {
        /**
         * One entry of glow. A plain class rather than a data class, so equals and hashCode
         * compare identity: two lines with the same wF and spreadVb are not equal.
         */
        class GlowLine(val wF: Float, val spreadVb: Float)
    }

    /** A planet with rings, a moon and seeded specks. */
    class Orbit(
        val cxF: Float, val cyF: Float, val prM: Float,
        /** Variable-length, so it is a list rather than fixed slots. */
        val specks: List<Speck>,
        val rings: Int, val rotDeg: Float, val moonAngRad: Float,
    ) : TemplateSpec

    /** A rotated, offset star with a seeded ray count and rotation. */
    class Burst(
        val cxF: Float, val cyF: Float, val n: Int, val rotRad: Float, val k: Int,
    ) : TemplateSpec

    /** A light cone with a figure silhouette and a seeded jitter for the figure. */
    class NoirCone(val axF: Float, val hwF: Float, val figureJitter: Float) : TemplateSpec

    /** A moon over two overlapping ridge skylines with scattered trees. */
    class Mountains(
        val moonLeft: Boolean, val moonYF: Float,
        val ridge1: List<Float>, val ridge2: List<Float>,
        val trees: List<Tree>, val dotXF: Float,
    ) : TemplateSpec {
        /**
         * One entry of trees, placed by xF and yF. Like the other nested holders it is not a data
         * class, so comparing or deduplicating trees by value needs explicit field checks.
         */
        class Tree(val xF: Float, val yF: Float)
    }

    /** A moon over a bar skyline with one lit window. */
    class CityBars(
        val moonXF: Float, val moonYF: Float,
        val bars: List<Bar>,
        /** The bar carrying the lit window: `bars[litIndex]`. */
        val litIndex: Int,
    ) : TemplateSpec {
        /** One skyline bar; [haze] marks a bar drawn as further away. */
        class Bar(val hF: Float, val haze: Boolean)
    }

    /** An underwater scene with light rays, bubbles and a fish. */
    class Undersea(
        /** Every ray carries its own width, drift, taper and alpha. */
        val rays: List<Ray>,
        val bubbles: List<Speck2>,
        val fishXF: Float, val fishYF: Float,
    ) : TemplateSpec {
        /** One light ray. */
        class Ray(
            val x0F: Float, val w0Vb: Float,
            val driftF: Float, val driftNeg: Boolean, val w1Mult: Float, val alpha: Float,
        )

        /** A bubble: position, radius and alpha. */
        class Speck2(val xF: Float, val yF: Float, val rVb: Float, val alpha: Float)
    }

    /** Contour rings and a cubic path from (x1F, y1F) to (x2F, y2F) through two control points. */
    class MapPath(
        val contours: List<Contour>,
        val x1F: Float, val y1F: Float, val x2F: Float, val y2F: Float,
        val c1xF: Float, val c1yF: Float, val c2xF: Float, val c2yF: Float,
    ) : TemplateSpec {
        /**
         * One entry of contours. Every field is a val, so a seeded ring cannot be changed after
         * construction; other values need a new Contour.
         */
        class Contour(val cxF: Float, val cyF: Float, val rxF: Float, val ryF: Float)
    }

    /** A star over a horizon band, a standing figure and scattered birds. */
    class Silhouette(
        val bandYF: Float, val groundYF: Float, val figureXF: Float, val birds: List<Bird>,
        val starXF: Float, val starYF: Float,
    ) : TemplateSpec {
        /**
         * One entry of birds, placed by xF and yF. It compares by identity, as Tree does.
         */
        class Bird(val xF: Float, val yF: Float)
    }

    /** A comet from head to tail across scattered seeded specks. */
    class Comet(val specks: List<Speck>, val hxF: Float, val hyF: Float, val txF: Float, val tyF: Float) : TemplateSpec

    /** A jagged stroke with seeded per-vertex offsets. */
    class Jags(val n: Int, val offsets: List<Float>) : TemplateSpec

    /** Evenly inset concentric rings with one seeded accent ring. */
    class Concentric(
        val cxF: Float, val cyF: Float, val n: Int, val stepM: Float, val accIndex: Int,
    ) : TemplateSpec
}
