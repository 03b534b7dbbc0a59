/*
 * Builds a lambda that ignores its argument and always returns null.
 */
package com.evvotor.learnielts.ui.screen

private val PeriodicalsListItemKeyDefault = { _: Any? -> null }
