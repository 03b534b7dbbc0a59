/*
 * Wraps a hotspot given only as a list of box coordinates.
 */
package com.evvotor.learnielts.data.model

data class Hotspot(
    val box: List<Double>
)
