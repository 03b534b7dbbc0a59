/*
 * Treats two words as homophones when, lowercased, they are equal or the DAO maps both to the same
 * group id.
 */
package com.evvotor.learnielts.data.repository

import com.evvotor.learnielts.data.room.HomophoneDao

class HomophoneRepository(
    private val homophoneDao: HomophoneDao
){
    suspend fun areHomophones(
        word1: String,
        word2: String
    ): Boolean{
        val w1 = word1.lowercase()
        val w2 = word2.lowercase()

        if (w1 == w2) return true

        val g1 = homophoneDao.getGroupIdForWord(w1)
        val g2 = homophoneDao.getGroupIdForWord(w2)

        // Two words with no stored group both give null and never match.
        return g1 !=null && g1 == g2
    }
}
