package com.calrolia.tv.comics

object PdfComic {

    /**
     * Reads a PDF's page tree and per-page resources through object lookups ([objDict]).
     */
    class RangedDoc(private val length: Long, private val rootObj: Int?) {

        /** Object number of the root /Pages node, from the catalog's /Pages reference. */
        private suspend fun rootPages(): Int? {
            val root = rootObj ?: return null
            val d = objDict(root)
            val pm = PAGES_REF.find(d) ?: return null
            return pm.groupValues[1].toIntOrNull()
        }

        suspend fun pageOrder(): List<Int> {
            val start = rootPages() ?: return emptyList()
            val d = objDict(start)
            // Fast path: the root /Pages lists every page directly in its /Kids.
            val kidsBlob = KIDS.find(d)
            if (kidsBlob != null) {
                val kids = refs(kidsBlob.groupValues[1])
                val count = intField(d, "/Count", -1)
                // A missing /Count gives -1, which never equals a non-empty size, so the tree is
                // walked. A /Count larger than the kid count means some kids are intermediate
                // nodes.
                if (kids.isNotEmpty() && kids.size <= 5000 && count == kids.size &&
                    allLeaves(kids)
                ) {
                    return kids
                }
            }
            // Otherwise walk the whole page tree from the root.
            val out = ArrayList<Int>()
            walk(start, out, 0, HashSet())
            return out
        }

        /** True when the first, middle and last of [kids] all look like page leaves. */
        private suspend fun allLeaves(kids: List<Int>): Boolean {
            // The set drops repeats when there are one or two kids, so no object is fetched twice.
            val sample = linkedSetOf(kids.first(), kids[kids.size / 2], kids.last())
            for (k in sample) {
                val kd = objDict(k)
                if (kd.isEmpty()) return false
                if (TYPE_PAGES.containsMatchIn(kd)) return false
                if (!TYPE_PAGE.containsMatchIn(kd) && !kd.contains("/Contents") && !kd.contains("/MediaBox")
                ) return false
            }
            return true
        }

        /** Depth-first walk collecting page leaves in order; bounded by depth, cycles and 5000 pages. */
        private suspend fun walk(num: Int, out: MutableList<Int>, depth: Int, seen: MutableSet<Int>) {
            if (depth > 60 || !seen.add(num) || out.size >= 5000) return
            val d = objDict(num)
            // /Pages is tested first, so an intermediate node carrying /MediaBox is never taken as
            // a leaf.
            if (TYPE_PAGES.containsMatchIn(d)) {
                val km = KIDS.find(d) ?: return
                for (kid in refs(km.groupValues[1])) walk(kid, out, depth + 1, seen)
            } else if (TYPE_PAGE.containsMatchIn(d) || d.contains("/Contents") || d.contains("/MediaBox")) {
                out.add(num)
            }
        }

        /**
         * Effective /Resources dict text for [pageNum], walking up parents like any inheriting
         * PDF resolver. Bounded and cycle-safe; empty when none is found.
         */
        private suspend fun resources(pageNum: Int): String {
            var cur: Int? = pageNum
            val seen = HashSet<Int>()
            var depth = 0
            // The post-increment allows 60 lookups (depth 0 to 59). The seen set stops /Parent
            // cycles.
            while (cur != null && seen.add(cur) && depth++ < 60) {
                val d = objDict(cur)
                val mer = RESOURCES_REF.find(d)
                if (mer != null) return objDict(mer.groupValues[1].toInt())
                val mei = RESOURCES_INLINE.find(d)
                // The match ends on the second '<', so last + 1 - 2 is the offset of the opening
                // "<<" itself.
                if (mei != null) return balancedDict(d, mei.range.last + 1 - 2) // range.last + 1 is just past "<<"
                cur = PARENT_REF.find(d)?.groupValues?.get(1)?.toIntOrNull()
            }
            return ""
        }

        companion object {
            private val PAGES_REF = Regex("/Pages\\s+(\\d+)\\s+0\\s+R")
            private val PARENT_REF = Regex("/Parent\\s+(\\d+)\\s+0\\s+R")
            private val RESOURCES_REF = Regex("/Resources\\s+(\\d+)\\s+0\\s+R")
            private val RESOURCES_INLINE = Regex("/Resources\\s*<<")
            private val TYPE_PAGES = Regex("/Type\\s*/Pages")
            /**
             * The \b keeps "/Type /Pages" from matching as a page.
             */
            private val TYPE_PAGE = Regex("/Type\\s*/Page\\b")
            /**
             * The lazy match stops at the first ']', which is enough for a flat list of
             * references.
             */
            private val KIDS = Regex("/Kids\\s*\\[([\\s\\S]*?)]")
        }
    }
}
