/*
 * Room type converters that turn sentence lists and linguistic analyses into Gson JSON strings,
 * and dates into ISO text, and then back again. Every direction returns null for a null input.
 */
package com.evvotor.learnielts.data.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.LinguisticAnalysis
import com.evvotor.learnielts.data.model.Sentence
import java.time.LocalDate

class Converters {
    private val gson = Gson()

    @TypeConverter
    fun fromSentenceList(value: List<Sentence>?): String? {
        return value?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun toSentenceList(value: String?): List<Sentence>? {
        if (value == null) {
            return null
        }
        // The TypeToken keeps the Sentence element type at runtime. Without it, Gson would build
        // generic maps in place of Sentence objects.
        val listType = object : TypeToken<List<Sentence>>() {}.type
        return gson.fromJson(value, listType)
    }

    @TypeConverter
    fun fromLocalDate(date: LocalDate?): String? {
        // LocalDate.toString writes the ISO year-month-day form, which LocalDate.parse reads back
        // exactly.
        return date?.toString()
    }

    @TypeConverter
    fun toLocalDate(dateString: String?): LocalDate? {
        return dateString?.let { LocalDate.parse(it) }
    }

    @TypeConverter
    fun fromLinguisticAnalysis(value: LinguisticAnalysis?): String? {
        return value?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun toLinguisticAnalysis(value: String?): LinguisticAnalysis? {
        return value?.let { gson.fromJson(it, LinguisticAnalysis::class.java) }
    }
}
