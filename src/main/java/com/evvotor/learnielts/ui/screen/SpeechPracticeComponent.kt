/*
 * Records one spoken attempt at a word while the circle is held, then checks it against that word.
 * Releasing the press stops the recorder and starts a coroutine. The coroutine uploads the WAV by
 * HTTP PUT to a URL from authViewModel, asks for the recognised text, and compares it with the
 * word. The four remembered state values are written by the gesture and the coroutine and read by
 * the layout below. onResult gets the verdict on every path except when no upload URL is returned.
 */
package com.evvotor.learnielts.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * word is the target. onResult receives true only for an exact case-insensitive match or a
 * homophone.
 */
@Composable
fun SpeechPracticeComponent(
    word: String,
    authViewModel: AuthViewModel,
    dictionaryViewModel: DictionaryViewModel,
    onResult: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Remembered so that start and stop act on the same recorder across recompositions.
    val recorder = remember { AudioRecorder(context) }
    var isRecording by remember { mutableStateOf(false) }
    var recognizedText by remember { mutableStateOf<String?>(null) }
    // While non-null, a spinner replaces the result text.
    var loadingMessage by remember { mutableStateOf<String?>(null) }
    var isCorrect by remember { mutableStateOf<Boolean?>(null) }

    // The callback only reports a denial. Granting does not start recording, so the user must
    // press again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) Toast.makeText(context, "Recording permission is required.", Toast.LENGTH_SHORT).show()
    }

    // The isRecording guard makes a call with no active recording do nothing.
    val stopRecordingAndSubmit = {
        if (isRecording) {
            // A null file submits nothing, and onResult is not called.
            val file = recorder.stopRecording()
            isRecording = false
            file?.let {
                scope.launch {
                    loadingMessage = "Recognizing..."
                    try {
                        // Uses the first plan's serverId, or 0 when there are no plans.
                        val activePlanServerId = authViewModel.plans.value.firstOrNull()?.serverId ?: 0

                        // A null result ends the coroutine without setting any verdict, though the
                        // finally block still runs.
                        val uploadUrlData = authViewModel.generateUploadUrl(it.name) ?: return@launch
                        // execute() blocks, so it runs on the IO dispatcher. use closes the
                        // response after reading its status.
                        val uploadSuccess = withContext(Dispatchers.IO) {
                            val client = OkHttpClient()
                            val request = Request.Builder()
                                .url(uploadUrlData.upload_url)
                                .put(it.asRequestBody("audio/wav".toMediaTypeOrNull()))
                                .build()
                            client.newCall(request).execute().use { response -> response.isSuccessful }
                        }

                        if (uploadSuccess) {
                            val recognitionResponse = authViewModel.recognizeSpeechTransient(
                                uploadUrlData.object_key,
                                word,
                                activePlanServerId
                            )
                            recognizedText = recognitionResponse?.recognized_text

                            // A homophone of the target word also counts as a match
                            var isMatch = recognizedText.equals(word, ignoreCase = true)
                            if (!isMatch && !recognizedText.isNullOrBlank()) {
                                // recognizedText is a delegated var, so it is read again with !!
                                // after the blank check.
                                isMatch = dictionaryViewModel.checkIfHomophones(recognizedText!!, word)
                            }
                            isCorrect = isMatch
                            onResult(isMatch)
                        } else {
                            recognizedText = "Upload failed"
                            isCorrect = false
                            onResult(false)
                        }
                    } catch (e: Exception) {
                        // Failures from the upload or the view-model calls land here and are shown
                        // in place of the recognised text.
                        recognizedText = "Error: ${e.message}"
                        isCorrect = false
                        onResult(false)
                    } finally {
                        // Runs on every path, including the early return, so the recording is
                        // removed and the spinner cleared.
                        it.delete()
                        loadingMessage = null
                    }
                }
            }
        }
    }
    // The press gesture below starts once, so it calls the latest submit, which checks the current
    // word and reports to the current callback.
    val currentStopRecordingAndSubmit by rememberUpdatedState(stopRecordingAndSubmit)

    Column(
        modifier = Modifier.fillMaxSize().padding(top = 200.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner has priority over the result, and the result shows only once text exists.
        if (loadingMessage != null) {
            CircularProgressIndicator()
            Text(loadingMessage!!, modifier = Modifier.padding(top = 8.dp), color = Color.White)
        } else if (recognizedText != null) {
            Text("I heard: \"$recognizedText\"", color = Color.White, textAlign = TextAlign.Center)
            Text(
                if (isCorrect == true) "Correct!" else "Try again.",
                color = if (isCorrect == true) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        Spacer(Modifier.height(24.dp))
        Box(
            modifier = Modifier
                .size(150.dp)
                .background(if (isRecording) Color.Red else MaterialTheme.colorScheme.primary, CircleShape)
                .pointerInput(Unit) {
                    // Without permission, the press only asks for it and returns before recording.
                    // Otherwise the old result is cleared and recording starts. tryAwaitRelease
                    // suspends until the finger lifts or the gesture is cancelled, and either case
                    // submits.
                    detectTapGestures(
                        onPress = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                return@detectTapGestures
                            }
                            isRecording = true
                            recognizedText = null
                            isCorrect = null
                            recorder.startRecording()
                            tryAwaitRelease()
                            currentStopRecordingAndSubmit()
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Mic, "Record", modifier = Modifier.size(48.dp), tint = Color.White)
        }
        Text("Hold to Speak", modifier = Modifier.padding(top = 16.dp), color = Color.White)
    }
}
