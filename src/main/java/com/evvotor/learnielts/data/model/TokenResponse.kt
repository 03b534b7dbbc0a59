/*
 * Holds an access token string together with its token type.
 */
package com.evvotor.learnielts.data.model

data class TokenResponse(val access_token: String, val token_type: String)
