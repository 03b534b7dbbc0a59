/*
 * A content-type function that ignores its item and always returns null.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.Immutable

@Immutable
object NullContentType : Function1<Any?, Any?> {
    override fun invoke(_item: Any?): Any? = null
}
