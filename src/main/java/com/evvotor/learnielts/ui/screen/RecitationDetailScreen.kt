/*
 * Runs the recitation screen: it loads the snippet's detail, lists each sentence with its progress
 * highlight, and runs a recording session whose speech results feed per-sentence progress. A
 * session starts through begin, which stores the start mode and sentence index, checks microphone
 * permission and launches recite. While the session runs, each new recognition result is matched
 * against the current sentence, and currentIndex moves on once a sentence is fully matched. The
 * countdown and isImmersiveReciting flags decide which controls are shown.
 */
package com.evvotor.learnielts.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evvotor.learnielts.data.model.RecitationSnippet
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.utils.RecitationMatcher
import com.evvotor.learnielts.viewmodel.RecitationViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 背诵详情：逐句显示原文（已背出的词高亮）与译文，点喇叭播放该句音频。
 * 背诵时实时识别说出的话，与当前句比对（RecitationMatcher），一句的词都背出后转到下一句。
 */
@Composable
fun RecitationDetailScreen(snippet: RecitationSnippet, recitationViewModel: RecitationViewModel, onBack: () -> Unit) {
    BackHandler { onBack() }
    LaunchedEffect(snippet.id) { recitationViewModel.fetchRecitationDetail(snippet) }
    val detail by recitationViewModel.currentRecitation.collectAsState()
    val progress by recitationViewModel.recitationProgress.collectAsState()
    val result by recitationViewModel.recognitionResult.collectAsState()
    val error by recitationViewModel.recognitionError.collectAsState()
    val primary = MaterialTheme.colorScheme.primary
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that one recorder serves the whole screen. The DisposableEffect below stops
    // its stream when the screen leaves composition, so recording does not outlive the screen.
    val audioRecorder = remember { AudioRecorder(context) }
    val countdown = remember { mutableStateOf<Int?>(null) }
    val isImmersiveReciting = remember { mutableStateOf(false) }
    val startMode = remember { mutableStateOf(RecitationStartMode.FROM_BEGINNING) }
    // Holds the finalised recognised text for the current sentence only, and is cleared when that
    // sentence is completed.
    val accumulatedRecognizedText = remember { mutableStateOf("") }
    // The last entry is the line still being recognised. A final result appends an empty entry,
    // which the next result replaces.
    val subtitleLines = remember { mutableStateOf(listOf<String>()) }
    val recordDuration = remember { mutableLongStateOf(0L) }
    val currentIndex = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) { onDispose { audioRecorder.stopStreaming() } }

    // 倒数、识别、录音直到按下结束；再停止识别，等最后的结果到达后退出背诵
    fun recite() = scope.launch {
        startRecitationFlow(recitationViewModel, audioRecorder, context, countdown, isImmersiveReciting, startMode,
            accumulatedRecognizedText, subtitleLines, recordDuration)
        // Cleanup runs only while still reciting. stopRealtimeRecognition runs on the IO
        // dispatcher and finishes before stopRecitationFlow is called.
        if (isImmersiveReciting.value) {
            withContext(Dispatchers.IO) { recitationViewModel.stopRealtimeRecognition() }
            stopRecitationFlow(isImmersiveReciting)
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recite() else Toast.makeText(context, "需要麦克风权限才能背诵", Toast.LENGTH_SHORT).show()
    }
    // Mode and index are stored before recite starts, because startRecitationFlow reads startMode
    // and the result handler reads currentIndex.
    fun begin(mode: RecitationStartMode, index: Int) {
        startMode.value = mode
        currentIndex.intValue = index
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) recite()
        else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // 识别结果：已定稿的文字加上这次的结果与当前句比对，背出的词并入该句进度
    LaunchedEffect(result) {
        val r = result ?: return@LaunchedEffect
        val sentences = detail?.content ?: return@LaunchedEffect
        val index = currentIndex.intValue
        if (!isImmersiveReciting.value || index !in sentences.indices) return@LaunchedEffect
        // Joins the final text so far with the new result: accumulated "the cat" and result "sat
        // on" give "the cat sat on". Intermediate results are not saved into accumulated, so the
        // next partial replaces them instead of piling up.
        val text = "${accumulatedRecognizedText.value} ${r.recognizedText}".trim()
        // Newly matched words are added to those this sentence already had, and the whole progress
        // map is written back with this entry replaced.
        val matched = progress[index].orEmpty() + RecitationMatcher.match(sentences[index].sentence, text)
        recitationViewModel.updateRecitationProgress(progress + (index to matched))
        // With ["hello", "wor"] and the intermediate result "world", the list becomes ["hello",
        // "world"]. If that result is final, it becomes ["hello", "world", ""].
        subtitleLines.value = subtitleLines.value.dropLast(1) + r.recognizedText + (if (r.isIntermediate) emptyList() else listOf(""))
        if (!r.isIntermediate) accumulatedRecognizedText.value = text
        // Once the matched count reaches the sentence's token count, recitation moves to the next
        // sentence with empty text. After the last sentence the index equals content.size, and the
        // guard above ignores further results.
        if (matched.size >= sentences[index].originalTokens.size) {
            currentIndex.intValue = index + 1
            accumulatedRecognizedText.value = ""
        }
    }
    LaunchedEffect(error) {
        // Clearing the error after the toast lets the same message show again later, since this
        // effect only reruns when error changes.
        error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            recitationViewModel.clearRecognitionError()
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(snippet.title, style = MaterialTheme.typography.titleLarge)
        val d = detail
        if (d == null) {
            CircularProgressIndicator(Modifier.padding(16.dp))
            // Until the detail arrives, only the title and a spinner are shown.
            return@Column
        }
        val count = countdown.value
        when {
            count != null -> Text("$count", style = MaterialTheme.typography.displayMedium)
            isImmersiveReciting.value -> {
                // currentIndex can equal content.size after the last sentence, so it is capped:
                // with 5 sentences, index 5 still shows 第5句.
                Text("正在背诵第${minOf(currentIndex.intValue + 1, d.content.size)}句", color = primary)
                Text(subtitleLines.value.takeLast(2).joinToString(" ").trim(), style = MaterialTheme.typography.bodySmall)
                // This only stops the recorder's stream; the rest of the shutdown happens in
                // recite once startRecitationFlow returns.
                Button(onClick = { audioRecorder.stopStreaming() }) { Text("结束背诵") }
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { begin(RecitationStartMode.FROM_BEGINNING, 0) }) { Text("从头背诵") }
                // The duration is in milliseconds and uses integer division, so 12500 shows 12 秒.
                // It is hidden while the value is 0.
                if (recordDuration.longValue > 0) Text("  用时 ${recordDuration.longValue / 1000} 秒")
            }
        }
        LazyColumn {
            itemsIndexed(d.content) { index, sentence ->
                val annotated = remember(sentence, progress) { mutableStateOf(AnnotatedString(sentence.sentence)) }
                buildRecitationSentence(sentence, progress[index].orEmpty(), primary, annotated)
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(annotated.value, style = MaterialTheme.typography.bodyLarge)
                        Text(sentence.translation, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { recitationViewModel.playSentenceAudio(sentence) }) {
                        Icon(Icons.Default.VolumeUp, contentDescription = "播放第${index + 1}句")
                    }
                    // The per-sentence start buttons are hidden during the countdown and while
                    // reciting, so a second session cannot be started from the list.
                    if (!isImmersiveReciting.value && countdown.value == null) {
                        IconButton(onClick = { begin(RecitationStartMode.FROM_SENTENCE, index) }) {
                            Icon(Icons.Default.Mic, contentDescription = "从第${index + 1}句背诵")
                        }
                    }
                }
            }
        }
    }
}
