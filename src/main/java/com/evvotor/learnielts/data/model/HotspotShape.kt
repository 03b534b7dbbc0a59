package com.evvotor.learnielts.data.model

/**
 * A sealed class to represent the two types of hotspots (rectangle and circle).
 */
sealed class HotspotShape {
    /**
     * The type string names the shape, but Gson won't pick the subclass from it without an
     * adapter.
     */
    abstract val type: String
    abstract val explanation: String?
    abstract val audioUrl: String?
}
