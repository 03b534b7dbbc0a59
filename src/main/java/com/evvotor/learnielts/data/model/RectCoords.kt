package com.evvotor.learnielts.data.model

/**
 * Holds a rectangle as four Double edges: left, top, right, bottom.
 */
data class RectCoords(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double
)
