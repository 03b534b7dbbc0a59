/*
 * Keeps custom word lists as JSON arrays of strings, one file per list, in a subdirectory of the
 * app's external files directory. A separate JSON registry of WordFlashListInfo entries is kept
 * beside that directory. Read methods return an empty list when a file is missing or can't be
 * parsed, and they log the error instead of throwing. Deleting a list removes both its file and
 * its registry entry. Saving a list never touches the registry, so addListToPermanentRegistry must
 * be called on its own.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WordFlashListManager {
    private const val LISTS_DIR = "word_flash_custom_lists"
    private const val REGISTRY_FILE = "word_flash_registry.json"
    private val gson = Gson()

    /**
     * The directory is created on first use so that later listing and writes find it; the result
     * of mkdirs is not checked.
     */
    private fun getListsDir(context: Context): File {
        val dir = File(context.getExternalFilesDir(null), LISTS_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun getAllCustomLists(context: Context): List<String> {
        // listFiles gives null when the directory can't be read, which becomes an empty list.
        // Names come back without ".json" and sorted in case-sensitive string order.
        return getListsDir(context).listFiles { file -> file.extension == "json" }?.map { it.nameWithoutExtension }?.sorted() ?: emptyList()
    }

    fun getWordsForList(context: Context, listName: String): List<String> {
        // The list name is used directly as the file name, so "Verbs" reads "Verbs.json".
        val file = File(getListsDir(context), "$listName.json")
        if (!file.exists()) return emptyList()
        return try {
            val content = file.readText()
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(content, type)
        } catch (e: Exception) {
            Log.e("WordFlashListManager", "Error reading list '$listName': ${e.message}")
            emptyList()
        }
    }

    fun saveWordList(context: Context, listName: String, words: List<String>): Boolean {
        // A blank name such as "  " would produce a file named like "  .json", so the method
        // returns false instead.
        if (listName.isBlank()) return false
        return try {
            val file = File(getListsDir(context), "$listName.json")
            // Any existing list with the same name is overwritten.
            file.writeText(gson.toJson(words))
            true
        } catch (e: Exception) {
            Log.e("WordFlashListManager", "Error saving list '$listName': ${e.message}")
            false
        }
    }

    fun deleteWordList(context: Context, listName: String) {
        val file = File(getListsDir(context), "$listName.json")
        if (file.exists()) {
            file.delete()
        }
        // The registry entry is removed even when no list file existed.
        removeListFromPermanentRegistry(context, listName)
    }

    private fun getRegistryFile(context: Context): File {
        // The registry sits in the external files root, outside the lists directory, so
        // getAllCustomLists never reports it as a list.
        return File(context.getExternalFilesDir(null), REGISTRY_FILE)
    }

    fun getPermanentLists(context: Context): List<WordFlashListInfo> {
        val file = getRegistryFile(context)
        if (!file.exists()) return emptyList()
        return try {
            val type = object : TypeToken<List<WordFlashListInfo>>() {}.type
            gson.fromJson(file.readText(), type)
        } catch (e: Exception) {
            Log.e("WordFlashListManager", "Error reading registry file: ${e.message}")
            emptyList()
        }
    }

    fun addListToPermanentRegistry(context: Context, listName: String) {
        val currentRegistry = getPermanentLists(context).toMutableList()
        // Names are compared ignoring case, so adding "verbs" when "Verbs" is registered leaves
        // the registry unchanged.
        if (currentRegistry.any { it.listName.equals(listName, ignoreCase = true) }) return
        
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        val newList = WordFlashListInfo(
            listName = listName,
            fileName = "$listName.json",
            createdAt = sdf.format(Date())
        )
        // This is a read-modify-write: the new entry is appended and the whole registry file is
        // rewritten.
        currentRegistry.add(newList)
        savePermanentLists(context, currentRegistry)
    }

    private fun removeListFromPermanentRegistry(context: Context, listName: String) {
        val currentRegistry = getPermanentLists(context).toMutableList()
        // removeAll drops every case-insensitive match and returns true only if one was found, so
        // the file is rewritten only on a change.
        if (currentRegistry.removeAll { it.listName.equals(listName, ignoreCase = true) }) {
            savePermanentLists(context, currentRegistry)
        }
    }

    private fun savePermanentLists(context: Context, lists: List<WordFlashListInfo>) {
        try {
            // Write failures are only logged, so callers get no signal that the registry was not
            // saved.
            getRegistryFile(context).writeText(gson.toJson(lists))
        } catch (e: Exception) {
            Log.e("WordFlashListManager", "Error saving registry file: ${e.message}")
        }
    }
}
