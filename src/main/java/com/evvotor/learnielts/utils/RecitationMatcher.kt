/*
 * Finds which words of a reference text appear in recognized speech and returns those reference
 * tokens. Both texts are split into word tokens with character offsets. match then repeatedly runs
 * a Smith-Waterman style local alignment over tokens not yet used, scoring each word pair by
 * case-insensitive Levenshtein distance. Each accepted alignment marks its diagonal pairs as used
 * on both sides and adds their reference tokens to the result. The two used-flag arrays are the
 * only state carried from one alignment pass to the next.
 */
package com.evvotor.learnielts.utils

import android.util.Log
import kotlin.comparisons.maxOf
import kotlin.math.min

object RecitationMatcher {

    // --- 可调参数 ---
    private const val MATCH_REWARD = 100
    /**
     * Each edit takes 10 points off the 100 reward, so an exact pair scores 100 and a one-edit
     * pair scores 90.
     */
    private const val LEVENSHTEIN_PENALTY_FACTOR = 10
    /**
     * Skipping a word on either side costs 20, so a run of exact, skipped and exact scores 100 -
     * 20 + 100 = 180 and stays one alignment.
     */
    private const val GAP_PENALTY = 20

    /**
     * Two-row edit distance: cost holds the previous row over prefixes of lhs and newCost the
     * current row, and the rows are swapped instead of reallocated. An empty rhs returns the
     * length of lhs, and cat vs cut gives 1.
     */
    private fun levenshtein(lhs: String, rhs: String): Int {
        val lhsLength = lhs.length
        val rhsLength = rhs.length
        var cost = IntArray(lhsLength + 1) { it }
        var newCost = IntArray(lhsLength + 1)
        for (i in 1..rhsLength) {
            newCost[0] = i
            for (j in 1..lhsLength) {
                val match = if (lhs[j - 1] == rhs[i - 1]) 0 else 1
                newCost[j] = min(
                    cost[j - 1] + match,
                    min(cost[j] + 1, newCost[j - 1] + 1)
                )
            }
            val swap = cost
            cost = newCost
            newCost = swap
        }
        return cost[lhsLength]
    }

    private fun preprocess(text: String): List<WordToken> {
        val wordRegex = "[a-zA-Z0-9']+".toRegex()
        // Apostrophes stay inside words, while punctuation and hyphens split them. end is
        // exclusive, so in "don't stop." the word don't spans 0 to 5 and stop spans 6 to 10.
        return wordRegex.findAll(text).map { matchResult ->
            WordToken(
                word = matchResult.value,
                start = matchResult.range.first,
                end = matchResult.range.last + 1
            )
        }.toList()
    }

    fun match(originalText: String, recognizedText: String): Set<WordToken> {
        if (originalText.isBlank() || recognizedText.isBlank()) return emptySet()

        val originalTokens = preprocess(originalText)
        val recognizedTokens = preprocess(recognizedText)

        val finalMatchedTokens = mutableSetOf<WordToken>()
        val originalTokenUsed = BooleanArray(originalTokens.size)
        val recognizedTokenUsed = BooleanArray(recognizedTokens.size)

        // 反复寻找最佳局部对齐，直到得分不足
        while (true) {
            val (maxScore, path) = findSingleBestLocalMatch(
                originalTokens, recognizedTokens,
                originalTokenUsed, recognizedTokenUsed
            )

            // Positive cells only start from a match worth 90 or 100 and then fall in steps of 20,
            // so the best score is either 0 or at least 90. This cutoff therefore ends the loop
            // once no new match is found.
            if (path.isEmpty() || maxScore < MATCH_REWARD * 0.8) {
                break
            }

            for ((origIdx, recIdx) in path) {
                val originalToken = originalTokens[origIdx]
                // Only reference tokens are collected. Recognized tokens are just marked used, so
                // later passes cannot pair them again.
                finalMatchedTokens.add(originalToken)
                originalTokenUsed[origIdx] = true
                recognizedTokenUsed[recIdx] = true
            }
        }

        Log.d("RecitationMatcherV8", "匹配结果: ${finalMatchedTokens.map { it.word }}")
        return finalMatchedTokens
    }

    // Smith-Waterman 式局部对齐，返回最高分及其对角匹配路径
    private fun findSingleBestLocalMatch(
        original: List<WordToken>,
        recognized: List<WordToken>,
        originalTokenUsed: BooleanArray,
        recognizedTokenUsed: BooleanArray
    ): Pair<Int, List<Pair<Int, Int>>> {
        val n = original.size
        val m = recognized.size
        val dp = Array(n + 1) { IntArray(m + 1) }
        val parent = Array(n + 1) { arrayOfNulls<Pair<Int, Int>>(m + 1) }

        var maxScore = 0
        var maxI = 0
        var maxJ = 0

        for (i in 1..n) {
            // A used token leaves its whole row or column at 0, so later alignments cannot bridge
            // across words that are already matched.
            if (originalTokenUsed[i - 1]) continue
            for (j in 1..m) {
                if (recognizedTokenUsed[j - 1]) continue

                val origWord = original[i - 1].word.lowercase()
                val recWord = recognized[j - 1].word.lowercase()

                val distance = levenshtein(origWord, recWord)
                // Words of up to four letters must match exactly, and longer words allow one edit:
                // reading vs readin scores 90, while cat vs cut scores -100.
                val threshold = if (origWord.length <= 4) 0 else 1

                val matchScore = if (distance <= threshold) {
                    MATCH_REWARD - distance * LEVENSHTEIN_PENALTY_FACTOR
                } else {
                    -MATCH_REWARD
                }

                val scores = intArrayOf(
                    dp[i - 1][j - 1] + matchScore,
                    dp[i][j - 1] - GAP_PENALTY,
                    dp[i - 1][j] - GAP_PENALTY
                )
                // Clamping at 0 drops any prefix that has gone negative, so an alignment can begin
                // at any pair.
                dp[i][j] = maxOf(0, *scores)

                if (dp[i][j] > 0) {
                    // Ties prefer the diagonal and then the left cell. A cell at 0 gets no parent,
                    // which ends the traceback there.
                    when (dp[i][j]) {
                        dp[i - 1][j - 1] + matchScore -> parent[i][j] = Pair(i - 1, j - 1)
                        dp[i][j - 1] - GAP_PENALTY -> parent[i][j] = Pair(i, j - 1)
                        dp[i - 1][j] - GAP_PENALTY -> parent[i][j] = Pair(i - 1, j)
                    }
                }
                // The strict comparison keeps the first cell in row-major order that reaches the
                // top score.
                if (dp[i][j] > maxScore) {
                    maxScore = dp[i][j]
                    maxI = i
                    maxJ = j
                }
            }
        }

        val path = mutableListOf<Pair<Int, Int>>()
        var currentI = maxI
        var currentJ = maxJ
        // Walks parents back from the best cell and records only diagonal steps as pairs. Each
        // pair is inserted at the front, so pairs come out in increasing order, and gap steps move
        // on without adding a pair.
        while (currentI > 0 && currentJ > 0 && dp[currentI][currentJ] > 0) {
            val p = parent[currentI][currentJ]
            if (p == null) break
            val (pi, pj) = p
            if (pi == currentI - 1 && pj == currentJ - 1) {
                path.add(0, Pair(currentI - 1, currentJ - 1))
            }
            currentI = pi
            currentJ = pj
        }
        return Pair(maxScore, path)
    }
}
