/*
 * Wraps the group and per-user study-data calls of AuthService so that no exception reaches
 * callers. Every method builds a "Bearer <token>" header value, awaits one service call, and on
 * any Exception logs under one shared tag and returns a fallback: null for single objects, an
 * empty list or map for collections, and false for actions. The methods share no state and need no
 * call order.
 */
package com.evvotor.learnielts.data.repository

import android.util.Log
import com.evvotor.learnielts.data.model.Group
import com.evvotor.learnielts.data.model.GroupCreateRequest
import com.evvotor.learnielts.data.model.GroupDetails
import com.evvotor.learnielts.data.model.GroupJoinRequest
import com.evvotor.learnielts.data.model.PlanProgressResponse
import com.evvotor.learnielts.data.model.PlanResponse
import com.evvotor.learnielts.data.remote.AuthService

class GroupRepository(private val authService: AuthService) {

    /**
     * Returns the service's Group for the new group, or null if the call threw, in which case the
     * reason is only in the log.
     */
    suspend fun createGroup(token: String, name: String, groupType: String): Group? {
        return try {
            val request = GroupCreateRequest(name, groupType)
            authService.createGroup("Bearer $token", request)
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to create group: ${e.message}", e)
            null
        }
    }

    /**
     * An empty list is returned on failure, so callers cannot tell a failed call from a user with
     * no groups.
     */
    suspend fun getMyGroups(token: String): List<Group> {
        return try {
            authService.getMyGroups("Bearer $token")
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to get user groups: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * The groupId goes into the log message so that a failed lookup can be traced to the requested
     * group.
     */
    suspend fun getGroupDetails(token: String, groupId: Int): GroupDetails? {
        return try {
            authService.getGroupDetails("Bearer $token", groupId)
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to get group details for id $groupId: ${e.message}", e)
            null
        }
    }

    /**
     * Unlike the lookups, the action methods check the response status instead of a body, so a
     * non-2xx reply returns false without reaching the catch block and without logging anything.
     */
    suspend fun joinGroup(token: String, inviteCode: String): Boolean {
        return try {
            val request = GroupJoinRequest(inviteCode)
            val response = authService.joinGroup("Bearer $token", request)
            // 任何 2xx 的成功状态码都应该被视为 true
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to join group: ${e.message}", e)
            false
        }
    }

    /**
     * Same status-only check as joinGroup, so a rejected delete and a thrown error both give
     * false.
     */
    suspend fun deleteGroup(token: String, groupId: Int): Boolean {
        return try {
            val response = authService.deleteGroup("Bearer $token", groupId)
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to delete group $groupId: ${e.message}", e)
            false
        }
    }

    /**
     * Same pattern as deleteGroup; only an exception, not a rejected status, is logged.
     */
    suspend fun leaveGroup(token: String, groupId: Int): Boolean {
        return try {
            val response = authService.leaveGroup("Bearer $token", groupId)
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to leave group $groupId: ${e.message}", e)
            false
        }
    }

    suspend fun getUserPlans(token: String, userId: Int): List<PlanResponse> {
        return try {
            authService.getUserPlans("Bearer $token", userId)
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to get plans for user $userId: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * The result map is keyed by Int, and an empty map stands both for a failed call and for a
     * user with no progress entries.
     */
    suspend fun getUserPlanProgress(token: String, userId: Int): Map<Int, PlanProgressResponse> {
        return try {
            authService.getUserPlanProgress("Bearer $token", userId)
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to get plan progress for user $userId: ${e.message}", e)
            emptyMap()
        }
    }

    /**
     * Only the words field of the response reaches callers, and an empty list covers both failure
     * and a user with no such words.
     */
    suspend fun getUserFamiliarWords(token: String, userId: Int): List<String> {
        return try {
            val response = authService.getUserFamiliarWords("Bearer $token", userId)
            response.words
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to get familiar words for user $userId: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Same unwrap-and-fallback pattern as getUserFamiliarWords, applied to graduated words.
     */
    suspend fun getUserGraduatedWords(token: String, userId: Int): List<String> {
        return try {
            val response = authService.getUserGraduatedWords("Bearer $token", userId)
            response.words
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to get graduated words for user $userId: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Same unwrap-and-fallback pattern as getUserFamiliarWords, applied to lapsed words.
     */
    suspend fun getUserLapsedWords(token: String, userId: Int): List<String> {
        return try {
            val response = authService.getUserLapsedWords("Bearer $token", userId)
            response.words
        } catch (e: Exception) {
            Log.e("调试-GroupRepository", "Failed to get lapsed words for user $userId: ${e.message}", e)
            emptyList()
        }
    }
}
