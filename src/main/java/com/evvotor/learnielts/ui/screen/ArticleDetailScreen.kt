/*
 * Renders the article reading screen. It asks ArticleViewModel to load the article for a snippet,
 * observes the model's state flows, and lays out a top bar, an optional magazine audio bar and the
 * body inside a Scaffold. SentenceBlock turns each English word into a tappable span that opens a
 * dictionary popup, and adds a speaker icon and a translation toggle. MagazineSentenceBlock shows
 * highlighted, always-translated sentences instead. Both kinds of block append expandable cards
 * for vocabulary, phrase and sentence analysis. Sentence audio is cached per URL under an
 * MD5-derived file name, and the note dialog edits a local draft before saving it through the view
 * model.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.model.PhraseAnalysisItem
import com.evvotor.learnielts.data.model.Sentence
import com.evvotor.learnielts.data.model.SentenceAnalysisItem
import com.evvotor.learnielts.data.model.VocabularyAnalysisItem
import com.evvotor.learnielts.ui.showDefinitionPopup
import com.evvotor.learnielts.utils.AudioPlayer
import com.evvotor.learnielts.utils.VoiceCacheManager
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry composable for one article. The three view models default to viewModel(), so they are
 * scoped to the nearest ViewModelStoreOwner unless the caller passes them in. isMagazineArticle
 * decides whether audio autoplays and whether the bottom player appears, and it is forwarded to
 * the content area.
 */
@Composable
fun ArticleDetailScreen(
    articleSnippet: ArticleSnippet,
    articleViewModel: ArticleViewModel = viewModel(),
    dictionaryViewModel: DictionaryViewModel = viewModel(),
    authViewModel: AuthViewModel = viewModel(),
    isMagazineArticle: Boolean, // 用于判断是否是杂志文章
    onBack: () -> Unit
) {
    // System back calls the same onBack that is handed to ArticleTopBar, so both ways out of the
    // screen behave alike.
    BackHandler(onBack = onBack)

    // Each collectAsState turns a view-model flow into Compose state, so every new value
    // recomposes the readers. currentArticle being null keeps the bottom bar hidden and makes the
    // audio effect below do nothing.
    val currentArticle by articleViewModel.currentArticle.collectAsState()
    val isLoading by articleViewModel.isLoading.collectAsState()
    val errorMessage by articleViewModel.errorMessage.collectAsState()
    val isFavorite by articleViewModel.isFavorite.collectAsState()
    val userNote by articleViewModel.userNote.collectAsState()
    val activeSentenceIndex by articleViewModel.activeSentenceIndex.collectAsState()

    val context = LocalContext.current
    // The dialog flag and the draft note live only in this composition. Plain remember does not
    // survive activity recreation, so an open dialog and unsaved text are lost on rotation.
    var showNoteDialog by remember { mutableStateOf(false) }
    var noteInput by remember { mutableStateOf("") }
    // Map from sentence index to a Boolean, created once per screen and passed down to
    // ArticleDetailContent. Because it is a snapshot state map, writes to it recompose whatever
    // reads it.
    val visibleSentenceIndices = remember { mutableStateMapOf<Int, Boolean>() }

    // Keyed on the snippet, so the fetch runs again only when a different snippet arrives, not on
    // every recomposition.
    LaunchedEffect(articleSnippet) {
        articleViewModel.fetchArticleDetail(articleSnippet)
    }

    // 文章数据加载后：杂志文章直接播放整篇音频，并预缓存文章音频
    LaunchedEffect(currentArticle, isMagazineArticle) {
        // Both steps run again each time currentArticle changes to a different non-null value.
        // While it is null, the effect does nothing.
        currentArticle?.let {
            if (isMagazineArticle) {
                // Autoplay needs an audioUrl. Without one, the magazine bar still appears, but
                // nothing is prepared here.
                it.audioUrl?.let { url -> articleViewModel.prepareAndPlayArticleAudio(url) }
            }
            // Precaching runs for standard and magazine articles alike.
            articleViewModel.precacheArticleAudio(it)
        }
    }

    // Keyed on Unit, so the effect is set up once. Its onDispose fires when the screen leaves
    // composition, and that is the only place cleanupAndFinalizeRecord is called from this file.
    DisposableEffect(Unit) {
        onDispose {
            articleViewModel.cleanupAndFinalizeRecord()
        }
    }

    // Keyed on the message, so each distinct value shows one toast and is then handed back to the
    // view model to clear.
    LaunchedEffect(errorMessage) {
        errorMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            articleViewModel.clearErrorMessage()
        }
    }

    // Copies the stored note into the draft whenever it changes, turning null into an empty field.
    // A new value arriving while the dialog is open overwrites what the user has typed.
    LaunchedEffect(userNote) {
        noteInput = userNote ?: ""
    }

    Scaffold(
        topBar = {
            ArticleTopBar(
                article = currentArticle,
                onBack = onBack,
                articleViewModel = articleViewModel,
                initialArticleSnippet = articleSnippet,
                isFavorite = isFavorite,
                onNoteClicked = { showNoteDialog = true }
            )
        },
        bottomBar = {
            // 使用 isMagazineArticle 来判断是否显示底部播放条
            if (isMagazineArticle && currentArticle != null) {
                // This collection only feeds the log line below. MagazinePlayerControls collects
                // isPlaying on its own.
                val isPlaying by articleViewModel.isPlaying.collectAsState()
                Log.d("调试-MagazineAudioDebug", "[9] BottomBar condition MET. Rendering player controls. isPlaying: $isPlaying")
                MagazinePlayerControls(articleViewModel = articleViewModel)
            } else {
                Log.d("调试-MagazineAudioDebug", "[10] BottomBar condition NOT MET. isMagazine: $isMagazineArticle, article is null: ${currentArticle == null}")
            }
        },
        content = { innerPadding ->
            ArticleDetailContent(
                article = currentArticle,
                isMagazine = isMagazineArticle, // 传递类型信息到内容区
                activeSentenceIndex = activeSentenceIndex,
                articleViewModel = articleViewModel,
                dictionaryViewModel = dictionaryViewModel,
                authViewModel = authViewModel,
                isLoading = isLoading,
                errorMessage = errorMessage,
                visibleSentenceIndices = visibleSentenceIndices,
                innerPadding = innerPadding
            )
        }
    )

    // The dialog edits noteInput only. Nothing is persisted until the confirm button is pressed,
    // and cancel or an outside tap just closes it.
    if (showNoteDialog) {
        AlertDialog(
            onDismissRequest = { showNoteDialog = false },
            title = { Text("我的笔记") },
            text = {
                OutlinedTextField(
                    value = noteInput,
                    onValueChange = { noteInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("在这里输入您的学习笔记...") },
                    minLines = 5
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    currentArticle?.id?.let {
                        // The save runs only when the loaded article has a non-null id, but the id
                        // passed is the snippet's. The dialog closes whether or not the save ran.
                        articleViewModel.saveUserNote(articleSnippet.id, noteInput)
                    }
                    showNoteDialog = false
                }) {
                    Text("保存")
                }
            },
            dismissButton = {
                TextButton(onClick = { showNoteDialog = false }) {
                    Text("取消")
                }
            }
        )
    }
}

/**
 * Interactive sentence for standard articles. Translation visibility is owned by the caller: this
 * block only reads showTranslation and reports taps on the toggle through onToggleTranslation.
 */
@Composable
fun SentenceBlock(
    sentence: Sentence,
    index: Int,
    dictionaryViewModel: DictionaryViewModel,
    authViewModel: AuthViewModel,
    onToggleTranslation: () -> Unit,
    showTranslation: Boolean
) {
    // Matches runs of ASCII letters and apostrophes. So "it's" is one word, a hyphen splits
    // "well-known" into two, and digits or accented letters are never tappable. It is remembered,
    // so the pattern compiles once per block.
    val regex = remember { "[a-zA-Z']+".toRegex() }
    // Rebuilt on every recomposition. Words become word_tag spans and the gaps between them are
    // copied unannotated. Example: for "Yes, it's fine." the matches are Yes (0..2), it's (5..8)
    // and fine (10..13). The gaps ", " and " " and the trailing "." are appended as plain text.
    val annotatedString = buildAnnotatedString {
        var lastIndex = 0
        regex.findAll(sentence.sentence).forEach { matchResult ->
            append(sentence.sentence.substring(lastIndex, matchResult.range.first))
            val word = matchResult.value
            pushStringAnnotation(tag = "word_tag", annotation = word)
            // Popping in finally keeps push and pop balanced even if append throws, so later text
            // is never wrapped in this word's annotation.
            try { append(word) } finally { pop() }
            // range.last is inclusive, hence +1, so the next gap starts right after the word.
            lastIndex = matchResult.range.last + 1
        }
        append(sentence.sentence.substring(lastIndex))
        append("   ")
        // The speaker icon appears only when the sentence has an audioUrl, and its annotation
        // carries the URL itself for the click handler.
        sentence.audioUrl?.let {
            pushStringAnnotation(tag = "volume_tag", annotation = it)
            try { append("🔊") } finally { pop() }
        }
        append("  ")
        // The translation toggle is always appended, even when the sentence's translation text is
        // empty.
        pushStringAnnotation(tag = "translate_tag", annotation = "toggle")
        try { append("文A") } finally { pop() }
    }
    // The scope belongs to this block's place in the composition. It is cancelled when the block
    // leaves, which also cancels any audio job still running on it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val primaryColor = MaterialTheme.colorScheme.primary

    // Headings get a larger, bold style with proportionally larger line height. Everything else
    // uses the 20 sp body style.
    val textStyle = if (sentence.isHeading) {
        MaterialTheme.typography.headlineSmall.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 35.sp)
    } else {
        MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp, lineHeight = 30.sp)
    }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        ClickableText(
            text = annotatedString,
            style = textStyle.copy(color = MaterialTheme.colorScheme.onBackground),
            onClick = { offset ->
                annotatedString.getStringAnnotations(tag = "word_tag", start = offset, end = offset).firstOrNull()?.let { annotation ->
                    val word = annotation.item
                    // The lookup happens synchronously inside the click handler. A null definition
                    // still opens the popup, with a placeholder text.
                    val definition = dictionaryViewModel.getDefinition(word)
                    showDefinitionPopup(
                        context = context,
                        word = word,
                        definition = definition ?: "（未找到释义）",
                        dictionaryViewModel = dictionaryViewModel,
                        authViewModel = authViewModel
                    )
                }
                annotatedString.getStringAnnotations(tag = "volume_tag", start = offset, end = offset).firstOrNull()?.let { annotation ->
                    Log.d("调试", "ArticleDetailScreen: Speaker icon clicked for sentence.")
                    val url = annotation.item
                    // The cache key is the lowercase hex MD5 of the URL, so the same URL always
                    // maps to the same file and the exists check finds earlier copies.
                    val fileName = url.md5() + ".mp3"
                    val file = File(VoiceCacheManager.getVoiceCacheDir(context), fileName)
                    // A cached file plays straight away. Otherwise playSentenceAudio runs on
                    // Dispatchers.IO and receives the URL and the same cache file path that was
                    // just checked.
                    if (file.exists()) {
                        AudioPlayer.play(context, file)
                    } else {
                        scope.launch(Dispatchers.IO) {
                            playSentenceAudio(url, context, file)
                        }
                    }
                }
                annotatedString.getStringAnnotations(tag = "translate_tag", start = offset, end = offset).firstOrNull()?.let {
                    // Only reports the tap. The translation appears when the caller flips
                    // showTranslation in response.
                    onToggleTranslation()
                }
            }
        )
        // The translation is drawn beneath the clickable text, not inline, so it does not shift
        // the annotation offsets.
        if (showTranslation) {
            Text(
                text = sentence.translation,
                modifier = Modifier.padding(top = 8.dp, start = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
            )
        }
        // Analysis cards follow in a fixed order: vocabulary, then phrase, then sentence. A null
        // analysis or a null list skips that group.
        sentence.linguisticAnalysis?.let { analysis ->
            analysis.vocabularyAnalysis?.forEach { item -> VocabularyAnalysisCard(item = item) }
            analysis.phraseAnalysis?.forEach { item -> PhraseAnalysisCard(item = item) }
            analysis.sentenceAnalysis?.forEach { item -> SentenceAnalysisCard(item = item) }
        }
    }
}

/**
 * Read-only sentence for magazine articles. The whole block is one click target, the translation
 * is always shown, and there is no per-word lookup. isHighlighted tints the background with
 * primary at 10% alpha.
 */
@Composable
fun MagazineSentenceBlock(
    sentence: Sentence,
    isHighlighted: Boolean,
    onSentenceClick: () -> Unit
) {
    val backgroundColor = if (isHighlighted) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
    } else {
        Color.Transparent
    }

    // Modifier order matters here: background and clickable come before padding, so the tint and
    // the touch target both cover the padded area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .clickable(onClick = onSentenceClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Unlike SentenceBlock, the typography styles are used unchanged, with no size or
        // line-height overrides.
        val textStyle = if (sentence.isHeading) {
            MaterialTheme.typography.headlineSmall
        } else {
            MaterialTheme.typography.bodyLarge
        }
        Text(text = sentence.sentence, style = textStyle)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = sentence.translation,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
        )
        sentence.linguisticAnalysis?.let { analysis ->
            analysis.vocabularyAnalysis?.forEach { item -> VocabularyAnalysisCard(item = item) }
            analysis.phraseAnalysis?.forEach { item -> PhraseAnalysisCard(item = item) }
            analysis.sentenceAnalysis?.forEach { item -> SentenceAnalysisCard(item = item) }
        }
    }
}

/**
 * Digest of the string's UTF-8 bytes as lowercase hex, two digits per byte, giving 32 characters
 * for MD5's 16 bytes. The Formatter treats a negative Byte as unsigned for %x, so a byte of -1
 * becomes "ff" and every pair stays two characters.
 */
private fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Collapsible card for one vocabulary item. Only the first entry of definitions is read, for part
 * of speech, meaning in context, usage and notes. Expanded state belongs to this card instance and
 * resets when the card leaves composition.
 */
@Composable
fun VocabularyAnalysisCard(item: VocabularyAnalysisItem) {
    var isExpanded by remember { mutableStateOf(false) }
    // A tap anywhere on the card toggles it. The inner Column's animateContentSize animates the
    // height change over 300 ms.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .clickable { isExpanded = !isExpanded },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, Color(0xFFFFF59D))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().animateContentSize(animationSpec = tween(300)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("重点词汇", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Divider()
            // The weighted Spacer pushes the part of speech to the right edge of the term row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.term ?: "N/A",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
                item.definitions?.firstOrNull()?.partOfSpeech?.let {
                    Text(text = it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
            // Meaning in context stays visible while collapsed, so the card is useful without
            // expanding.
            item.definitions?.firstOrNull()?.meaningInContext?.let {
                Text(buildAnnotatedString {
                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("文中释义: ") }
                    append(it)
                })
            }
            // Each expanded line appears only when its source is present. Usage, synonyms and
            // antonyms also need a non-empty list, while notes and the example only need to be
            // non-null.
            if (isExpanded) {
                item.phonetics?.let { phonetics ->
                    Text(
                        text = "英: ${phonetics.uk ?: "N/A"}   美: ${phonetics.us ?: "N/A"}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                item.definitions?.firstOrNull()?.usage?.takeIf { it.isNotEmpty() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("用法: ") }
                        append(it.joinToString(", "))
                    })
                }
                item.wordFamily?.let {
                    // Example: noun "analysis" and verb "analyse" give "n. analysis；v. analyse".
                    // With all four null, the list is empty, the joined text is blank and the line
                    // is skipped.
                    val wordFamilyText = listOfNotNull(
                        it.noun?.let { n -> "n. $n" }, it.verb?.let { v -> "v. $v" },
                        it.adjective?.let { adj -> "adj. $adj" }, it.adverb?.let { adv -> "adv. $adv" }
                    ).joinToString("；")
                    if (wordFamilyText.isNotBlank()) {
                        Text(buildAnnotatedString {
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("词族: ") }
                            append(wordFamilyText)
                        })
                    }
                }
                item.synonyms?.takeIf { it.isNotEmpty() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("近义词: ") }
                        append(it.joinToString(", "))
                    })
                }
                item.antonyms?.takeIf { it.isNotEmpty() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("反义词: ") }
                        append(it.joinToString(", "))
                    })
                }
                item.definitions?.firstOrNull()?.notes?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("笔记: ") }
                        append(it)
                    })
                }
                item.exampleSentence?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("例句: ") }
                        append(it)
                    })
                }
            } else {
                // Collapsed cards show a centred hint instead of the details.
                Spacer(Modifier.height(8.dp))
                Text(
                    "点击展开分析", modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Same collapsible pattern as the vocabulary card. The phrase title is always visible, and every
 * expanded field is hidden when null or blank.
 */
@Composable
fun PhraseAnalysisCard(item: PhraseAnalysisItem) {
    var isExpanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .clickable { isExpanded = !isExpanded },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, Color(0xFFFFF59D))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().animateContentSize(animationSpec = tween(300)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("重点词组", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Divider()
            Text(
                text = item.phrase ?: "N/A",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            if (isExpanded) {
                item.phraseType?.takeIf { it.isNotBlank() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("类型: ") }
                        append(it)
                    })
                }
                item.meaning?.takeIf { it.isNotBlank() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("含义: ") }
                        append(it)
                    })
                }
                item.notes?.takeIf { it.isNotBlank() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("笔记: ") }
                        append(it)
                    })
                }
                item.exampleSentence?.takeIf { it.isNotBlank() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("例句: ") }
                        append(it)
                    })
                }
            } else {
                Spacer(Modifier.height(8.dp))
                Text(
                    "点击展开分析", modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * The original sentence stays visible in both states on a tinted background. Expanding reveals the
 * translation, the overall analysis and the syntax map. The translation is hidden only when null,
 * while the overall analysis also needs non-blank text.
 */
@Composable
fun SentenceAnalysisCard(item: SentenceAnalysisItem) {
    var isExpanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .clickable { isExpanded = !isExpanded },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, Color(0xFFFFF59D))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().animateContentSize(animationSpec = tween(300)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("句子精析", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Divider()
            item.originalSentence?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFFFF9C4))
                        .padding(12.dp)
                )
            }
            if (isExpanded) {
                item.translation?.let {
                    Text(text = "翻译: $it", style = MaterialTheme.typography.bodyMedium)
                }
                item.overallAnalysis?.takeIf { it.isNotBlank() }?.let {
                    Text(buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("总体分析: ") }
                        append(it)
                    }, style = MaterialTheme.typography.bodyMedium)
                }
                // Each syntax block shows its text, then a role line beneath it. A null role falls
                // back to the default label and null text or analysis become empty strings, so a
                // block whose fields are all null still takes up space.
                item.syntaxMap?.forEach { syntaxItem ->
                    Column {
                        Text(
                            text = syntaxItem.blockText ?: "",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(4.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .padding(8.dp)
                        )
                        Text(
                            text = "└ ${syntaxItem.blockRole ?: "分析"}: ${syntaxItem.blockAnalysis ?: ""}",
                            modifier = Modifier.padding(start = 8.dp, top = 4.dp, bottom = 8.dp),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                Spacer(Modifier.height(8.dp))
                Text(
                    "点击展开分析", modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Bottom bar with one centred play/pause button. The icon follows the view model's isPlaying flow,
 * and every tap is delegated to togglePlayPause, so the playing state is owned by the view model,
 * not by this composable.
 */
@Composable
fun MagazinePlayerControls(
    articleViewModel: ArticleViewModel
) {
    val isPlaying by articleViewModel.isPlaying.collectAsState()

    BottomAppBar(
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The 56 dp size sets the button's touch area; the icon inside is drawn by
            // PlayPauseIcon.
            IconButton(
                onClick = { articleViewModel.togglePlayPause() },
                modifier = Modifier.size(56.dp)
            ) {
                PlayPauseIcon(isPlaying = isPlaying)
            }
        }
    }
}
