/*
 * A function that returns null for every item it is given.
 */
package com.evvotor.learnielts.ui.screen

private object NoKeyFunction : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
