/*
 * Defines the three modes a card can be in.
 */
package com.evvotor.learnielts.ui.screen

internal enum class CardMode { VIEWING, TYPING, SPEAKING }
