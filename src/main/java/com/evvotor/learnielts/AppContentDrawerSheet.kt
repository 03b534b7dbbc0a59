/*
 * Builds the app's navigation drawer panel by wrapping AppContentDrawerContent in a Material 3
 * ModalDrawerSheet with a fixed background color and width. Every parameter passes straight
 * through to that content. Nothing here reads or changes the state holders, so this function adds
 * only the sheet styling. Each MutableState is passed as the same object the caller holds, so any
 * write the drawer content makes to a flag or screen-state string is seen by the caller on its
 * next recomposition. The caller owns the drawer's open or closed state and the coroutine scope.
 * It must supply both so the content can act on the drawer from event handlers.
 */
package com.evvotor.learnielts

import android.content.Context
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope

// English: app content drawer sheet.
@Composable
fun AppContentDrawerSheet(
    authViewModel: AuthViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    drawerLevel: MutableState<DrawerLevel>,
    showUserProfile: MutableState<Boolean>,
    showPeriodicalsList: MutableState<Boolean>,
    learningPlanTarget: MutableState<String?>,
    selectedPlan: MutableState<String?>,
    showMyNotesScreen: MutableState<Boolean>,
    showWritingList: MutableState<Boolean>,
    showListenList: MutableState<Boolean>,
    showAudioBookList: MutableState<Boolean>,
    showOneHourEnglishList: MutableState<Boolean>,
    showRecitalList: MutableState<Boolean>,
    showRecitalDetail: MutableState<Boolean>,
    showCet4List: MutableState<Boolean>,
    showCet6List: MutableState<Boolean>,
    showNpeeList: MutableState<Boolean>,
    showPlanWordCalendar: MutableState<Boolean>,
    selectedPeriodicalType: MutableState<String>,
    showMyGroups: MutableState<Boolean>,
    showStarMapList: MutableState<Boolean>,
    showMapList: MutableState<Boolean>,
    showAboutApp: MutableState<Boolean>,
    showWordList: MutableState<Boolean>,
    showFlipCard: MutableState<Boolean>,
    showWordToMeaningSelect: MutableState<Boolean>,
    wordToMeaningSelectScreenState: MutableState<String>,
    showWordMeaningMatch: MutableState<Boolean>,
    wordMeaningMatchState: MutableState<String>,
    showMeaningSelect: MutableState<Boolean>,
    chineseTestScreenState: MutableState<String>,
    showChineseToEnglishSelect: MutableState<Boolean>,
    showChineseToEnglish: MutableState<Boolean>,
    showListeningTest: MutableState<Boolean>,
    showWordSentencePage: MutableState<Boolean>,
    flipCardState: MutableState<String>,
    listeningTestState: MutableState<String>,
    chineseSelectScreenState: MutableState<String>,
    showLearningPlan: MutableState<Boolean>,
    meaningSelectScreenState: MutableState<String>,
    showArticleList: MutableState<Boolean>,
    showArticleDetail: MutableState<Boolean>,
    showWritingDetail: MutableState<Boolean>,
    context: Context,
    currentPlanForTest: MutableState<PlanInfo?>,
    showSpeechRecognitionTest: MutableState<Boolean>,
    speechRecognitionTestState: MutableState<String>,
    showStarMapVisualization: MutableState<Boolean>,
    showMapExercise: MutableState<Boolean>,
    showNpeeResult: MutableState<Boolean>,
    showGroupDetail: MutableState<Boolean>
) {
    // The container color and the 260.dp width are constants, so the sheet looks the same wherever
    // this function is used. The width limits how much of the screen the open drawer covers,
    // whatever the device size.
    ModalDrawerSheet(
        drawerContainerColor = Color(0xFF95E1D3),
        modifier = Modifier.width(260.dp)
    ) {
        // Arguments are matched by position, so their order must follow AppContentDrawerContent's
        // parameter list exactly. Many neighbouring arguments share a type, such as
        // MutableState<Boolean> or MutableState<String>. Swapping two of them would still compile,
        // but it would tie a drawer action to the wrong screen flag or state string. Any parameter
        // added to or removed from the content function must be added or removed here too, in the
        // same position.
        AppContentDrawerContent(
            authViewModel,
            scope,
            drawerState,
            drawerLevel,
            showUserProfile,
            showPeriodicalsList,
            learningPlanTarget,
            selectedPlan,
            showMyNotesScreen,
            showWritingList,
            showListenList,
            showAudioBookList,
            showOneHourEnglishList,
            showRecitalList,
            showRecitalDetail,
            showCet4List,
            showCet6List,
            showNpeeList,
            showPlanWordCalendar,
            selectedPeriodicalType,
            showMyGroups,
            showStarMapList,
            showMapList,
            showAboutApp,
            showWordList,
            showFlipCard,
            showWordToMeaningSelect,
            wordToMeaningSelectScreenState,
            showWordMeaningMatch,
            wordMeaningMatchState,
            showMeaningSelect,
            chineseTestScreenState,
            showChineseToEnglishSelect,
            showChineseToEnglish,
            showListeningTest,
            showWordSentencePage,
            flipCardState,
            listeningTestState,
            chineseSelectScreenState,
            showLearningPlan,
            meaningSelectScreenState,
            showArticleList,
            showArticleDetail,
            showWritingDetail,
            context,
            currentPlanForTest,
            showSpeechRecognitionTest,
            speechRecognitionTestState,
            showStarMapVisualization,
            showMapExercise,
            showNpeeResult,
            showGroupDetail
        )
    }
}
