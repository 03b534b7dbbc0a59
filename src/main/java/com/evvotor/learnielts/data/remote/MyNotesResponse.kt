package com.evvotor.learnielts.data.remote

/**
 * Gson fills notes from the "notes" key; a missing key leaves it null despite its type.
 */
data class MyNotesResponse(
    val notes: List<MyNoteItem>
)
