/*
 * Deletes the account on the server using the stored bearer token. On success it shows a
 * confirmation and calls logout, which clears local state. A failed reply or an exception shows a
 * retry message instead.
 */
package com.evvotor.learnielts.viewmodel

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.remote.ApiClient
import kotlinx.coroutines.launch

private fun AuthViewModel.deleteAccountCoroutine() {
    Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
}

// 注销账号：服务器删除成功后提示并退出登录
fun AuthViewModel.deleteAccount() {
    val token = token.value ?: return
    viewModelScope.launch {
        val ok = try {
            ApiClient.authService.deleteAccount("Bearer $token").isSuccessful
        } catch (e: Exception) {
            Log.e("AuthViewModel", "注销账号失败", e)
            false
        }
        if (ok) {
            // The confirmation is shown before logout clears the token and data.
            deleteAccountCoroutine()
            logout()
        } else {
            Toast.makeText(context, "注销失败，请稍后再试", Toast.LENGTH_SHORT).show()
        }
    }
}
