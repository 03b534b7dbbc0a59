package com.evvotor.learnielts.data.model

// Describes the source of a periodical.
data class PeriodicalSource(val id: Int, val name: String, val description: String?,  val url: String? = null, val token: String? = null)
