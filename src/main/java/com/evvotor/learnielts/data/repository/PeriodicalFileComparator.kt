package com.evvotor.learnielts.data.repository

import java.io.File

// Sorts periodical entries by file modification time, newest first
class PeriodicalFileComparator : Comparator<Pair<File, *>> {
    /**
     * Arguments are swapped so larger lastModified values sort first; unreadable files report 0
     * and sort last.
     */
    override fun compare(o1: Pair<File, *>, o2: Pair<File, *>): Int {
        return compareValues(o2.first.lastModified(), o1.first.lastModified())
    }
}
