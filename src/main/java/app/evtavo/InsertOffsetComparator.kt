/*
 * Compares body sites by insertByteOffset with the arguments swapped, so a sort puts the highest
 * offset first.
 */
package app.evtavo

import com.altatix.evtavo.source.SwiftUiBodySite

import kotlin.comparisons.compareValues

/** Orders sites by descending insert offset. */
class InsertOffsetComparator : Comparator<SwiftUiBodySite> {
    override fun compare(a: SwiftUiBodySite, b: SwiftUiBodySite): Int =
        compareValues(b.insertByteOffset, a.insertByteOffset)
}
