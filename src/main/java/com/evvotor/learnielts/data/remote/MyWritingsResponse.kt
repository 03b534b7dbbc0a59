/*
 * Holds the list of writing submissions the server returns under the JSON key submissions.
 */
package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

data class MyWritingsResponse(
    @SerializedName("submissions") val submissions: List<WritingSubmissionItem>
)
