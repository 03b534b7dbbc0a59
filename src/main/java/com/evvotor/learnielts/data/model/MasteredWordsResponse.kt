package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// Data classes for API responses
data class MasteredWordsResponse(

    @SerializedName("words")

    val words: List<String>

)
