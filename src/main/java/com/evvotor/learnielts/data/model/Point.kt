package com.evvotor.learnielts.data.model

/**
 * 地图上的一点（图片像素坐标），圆心与三角形顶点用。
 */
data class Point(
    val x: Double,
    val y: Double
)
