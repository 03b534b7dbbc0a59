/*
 * Shows the login and registration form. Username and password live in saveable local state, and
 * both buttons pass the current values to AuthViewModel: login for one, register for the other.
 * Any text in the view model's authMessage flow is shown under the fields, so the outcome of
 * either call appears there.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.viewmodel.AuthViewModel

// 登录 / 注册
@Composable
fun LoginScreen(authViewModel: AuthViewModel) {
    // rememberSaveable keeps typed input across configuration changes such as rotation, unlike
    // plain remember.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // When the message is null nothing is drawn, so the layout has no gap for it.
    val message by authViewModel.authMessage.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Learn IELTS", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(24.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // PasswordVisualTransformation only masks what is displayed; the state and the value sent
        // to the view model stay plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Both values go to the view model exactly as typed, with no trimming here.
        Button(onClick = { authViewModel.login(username, password) }, modifier = Modifier.fillMaxWidth()) {
            Text("登录")
        }
        // Registration reuses the same two fields; there is no separate confirmation input.
        TextButton(onClick = { authViewModel.register(username, password) }) {
            Text("注册新账号")
        }
    }
}
