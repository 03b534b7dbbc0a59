package com.evvotor.learnielts.viewmodel

import android.widget.Toast

private fun AuthViewModel.deleteAccountCoroutine() {
    // Toast needs a Looper thread, so call this from the main thread.
    Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
}
