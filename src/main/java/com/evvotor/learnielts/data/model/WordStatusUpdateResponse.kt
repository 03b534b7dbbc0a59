package com.evvotor.learnielts.data.model

/**
 * Reply to a word-status update. No field of it is read, so it declares none; Gson skips every key.
 */
class WordStatusUpdateResponse
