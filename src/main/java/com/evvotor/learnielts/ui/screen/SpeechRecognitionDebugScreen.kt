/*
 * Runs a word-by-word pronunciation check: it picks the next word not yet debugged, plays it, lets
 * the user record themselves and submits that recording together with the word, then shows the
 * returned text or the error. The words to visit are those in words minus the ones passed in as
 * already debugged and the ones skipped in this session. Only the position in words survives
 * between visits. It is kept in shared preferences under a key per category and database, and is
 * written when the screen leaves composition. Skips made in this session are not stored.
 */
package com.evvotor.learnielts.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeechRecognitionDebugScreen(
    category: String,
    dbName: String,
    words: List<String>,
    debuggedWords: List<String>,
    authViewModel: AuthViewModel,
    viewModel: DictionaryViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val sharedPrefs =
        remember { context.getSharedPreferences("speech_debug_progress", Context.MODE_PRIVATE) }
    // The key includes both category and database name, so each pair keeps its own saved position.
    val progressKey = "progress_${category}_$dbName"

    // Remembered without keys, so the set is built from debuggedWords on first composition only.
    // Later changes to that list are not picked up while the screen stays composed.
    val debuggedSet = remember { debuggedWords.toSet() }
    // Words skipped in this session. They are held only in memory and are lost when the screen is
    // disposed.
    var localDebuggedWords by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Recomputed when words, the remembered set or this session's skips change. Here it decides
    // whether anything remains to debug.
    val candidateWords = remember(words, debuggedSet, localDebuggedWords) {
        words.filter { !debuggedSet.contains(it) && !localDebuggedWords.contains(it) }
    }

    // Starts from the saved position, or 0 when none is saved. Skip and reset change it; it is
    // written back in onDispose below.
    var currentIndex by remember {
        mutableStateOf(sharedPrefs.getInt(progressKey, 0))
    }
    val scope = rememberCoroutineScope()

    // The first word still to debug from the index on, then from the start; none left gives an
    // empty word, which keeps playback from firing.
    val currentWord = (words.drop(currentIndex) + words).firstOrNull { it in candidateWords } ?: ""

    // One recorder instance is kept across recompositions, so the start and stop calls reach the
    // same object.
    val audioRecorder = remember { AudioRecorder(context) }
    var isRecording by remember { mutableStateOf(false) }
    var recognizedText by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showResetConfirm by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            Toast.makeText(context, "录音权限被拒绝", Toast.LENGTH_SHORT).show()
        }
    }

    // Starts the recorder before setting the flag. The flag then switches the icon to Stop and
    // disables Skip.
    fun startRecording() {
        audioRecorder.startRecording()
        isRecording = true
    }

    // Does nothing unless a recording is running. A null file from the recorder means nothing is
    // submitted and the flag is simply cleared.
    fun stopRecordingAndSubmit() {
        if (isRecording) {
            val file = audioRecorder.stopRecording()
            isRecording = false
            if (file != null) {
                scope.launch {
                    // Clears the previous result and error before the request, so only this
                    // attempt's outcome is shown.
                    errorMessage = null
                    recognizedText = null
                    // Sends the word shown in the composition that built this function, which is
                    // the word on screen when the user stopped recording.
                    val result = authViewModel.submitRecording(file, currentWord)
                    result.onSuccess {
                        // A success carrying null still shows a fallback label instead of leaving
                        // the area empty.
                        recognizedText = it?.toString() ?: "无结果"
                    }.onFailure {
                        errorMessage = it.message
                    }
                }
            }
        }
    }

    // Automatically play audio when the word changes
    LaunchedEffect(currentWord) {
        if (currentWord.isNotBlank()) {
            // Because the effect is keyed on currentWord, changing the word within 300 ms cancels
            // this delay. Rapid skips therefore play only the word they land on.
            delay(300) // Add a small delay
            viewModel.playWord(currentWord, context)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(dbName) },
                actions = {
                    IconButton(onClick = { showResetConfirm = true }) {
                        Icon(Icons.Default.RestartAlt, contentDescription = "重置进度")
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Button(onClick = onBack) {
                Text("返回全部")
            }
            // Shows the size of the union of stored and session-debugged words, so a word found in
            // both sets counts once.
            Text(
                text = "${(debuggedSet + localDebuggedWords).size}/${words.size}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(16.dp))

            Text(text = currentWord, style = MaterialTheme.typography.displayLarge)
            // When no phonetic is found, this shows just the two slashes.
            Text(
                "/${viewModel.getPhonetic(currentWord) ?: ""}/",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(30.dp))

            // Once every word is stored or skipped, only this message is shown; the play, record
            // and skip controls are hidden.
            if (candidateWords.isEmpty()) {
                Text(
                    text = "All words debugged!",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            viewModel.playWord(currentWord, context)
                        }
                    ) {
                        Text("再听一遍")
                    }
                }

                Spacer(modifier = Modifier.height(30.dp))

                // The result and error are not cleared on Skip, so the last word's outcome stays
                // visible until the next submission.
                recognizedText?.let {
                    Text(text = it, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color(0xFF00FF00))
                }
                errorMessage?.let {
                    Text(text = it, fontSize = 20.sp, color = Color.Red)
                }
                Spacer(modifier = Modifier.height(30.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = {
                            if (isRecording) {
                                stopRecordingAndSubmit()
                            } else {
                                // Compares the permission check result with PERMISSION_GRANTED.
                                // Without the permission, the launcher asks for it, and granting
                                // it does not start a recording; the user has to tap again.
                                when (PackageManager.PERMISSION_GRANTED) {
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) -> {
                                        startRecording()
                                    }
                                    else -> {
                                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                    }
                                }
                            }
                        },
                        modifier = Modifier.size(80.dp)
                    ) {
                        Icon(
                            imageVector = if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                            contentDescription = "Record",
                            modifier = Modifier.size(60.dp),
                            tint = if (isRecording) Color.Red else Color.Unspecified
                        )
                    }
                }

                Spacer(modifier = Modifier.height(30.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            localDebuggedWords = localDebuggedWords + currentWord
                            currentIndex = words.indexOf(currentWord) + 1
                        },
                        enabled = !isRecording,
                        modifier = Modifier.padding(4.dp)
                    ) {
                        Text("Skip")
                    }
                }
            }
        }
    }

    if (showResetConfirm) {
        // Reset clears only the index and this session's skips. Words passed in as debugged stay
        // excluded and counted. The cleared index reaches preferences only when the screen is
        // disposed.
        AlertDialog(
            onDismissRequest = { showResetConfirm = false },
            title = { Text("确认重置") },
            text = { Text("这会将 '$dbName' 的调试进度清零。") },
            confirmButton = {
                TextButton(onClick = {
                    currentIndex = 0
                    localDebuggedWords = emptySet()
                    showResetConfirm = false
                    Toast.makeText(context, "进度已重置", Toast.LENGTH_SHORT).show()
                }) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirm = false }) {
                    Text("取消")
                }
            }
        )
    }

    // Keyed on Unit, so this runs once, when the screen leaves composition. isRecording and
    // currentIndex are read through their state objects, so the latest values are used.
    DisposableEffect(Unit) {
        onDispose {
            if (isRecording) {
                // A recording still running is stopped and its file is not submitted.
                audioRecorder.stopRecording()
            }
            sharedPrefs.edit().apply {
                putInt(progressKey, currentIndex)
                // apply() writes the preferences asynchronously, so disposal does not wait for the
                // disk.
                apply()
            }
        }
    }
}
