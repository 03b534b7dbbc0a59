/*
 * Lays out the user profile page as one scrolling column of five items: header, profile info, word
 * collections, articles and reading footprint, and account settings. The class holds the state
 * holders and callbacks its owner passes in, and hands each to the item that reads or changes it.
 * Actions here only set boolean flags to true or call back into the view model and owner, and no
 * dialog or sub-screen is drawn in this file.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.data.remote.WordCollectionItem
import com.evvotor.learnielts.ui.component.CandyMenuItem
import com.evvotor.learnielts.ui.component.SectionTitle
import com.evvotor.learnielts.ui.theme.CandyPink
import com.evvotor.learnielts.viewmodel.AuthViewModel

/**
 * Most inputs are passed as State or MutableState objects rather than plain values, so the child
 * composables read `.value` themselves. That lets them track changes, and their writes reach the
 * same holders the owner keeps.
 */
internal class UserProfileScreenContent(
    private val avatarUrlToLoad: String?,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val profile: State<UserProfile?>,
    private val context: Context,
    private val myWordcollection: State<List<WordCollectionItem>>,
    private val graduatedWords: State<List<String>>,
    private val authViewModel: AuthViewModel,
    private val familiarWords: State<Set<String>>,
    private val lapsedWords: State<List<String>>,
    private val onNavigateToMyNotes: (() -> Unit)?,
    private val onLoggedOut: () -> Unit,
    private val imageUri: MutableState<Uri?>,
    private val nicknameInput: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>,
    private val showPaySheet: MutableState<Boolean>,
    private val isWordCollectionExpanded: MutableState<Boolean>,
    private val showMyWordcollectionScreen: MutableState<Boolean>,
    private val showGraduatedWordsScreen: MutableState<Boolean>,
    private val showFamiliarWordsScreen: MutableState<Boolean>,
    private val showLapsedWordsScreen: MutableState<Boolean>,
    private val showFavoriteArticlesScreen: MutableState<Boolean>,
    private val showReadingFootprintScreen: MutableState<Boolean>,
    private val showPrivacyPolicy: MutableState<Boolean>,
    private val showDeleteAccountDialog: MutableState<Boolean>
) {
  /**
   * As an operator, an instance can be called like a composable function, for example
   * `content(paddingValues)`.
   */
  @Composable
  operator fun invoke(paddingValues: PaddingValues) {
    // The outer padding (usually scaffold insets) is applied first, then a fixed 20dp at the
    // sides. Bottom content padding of 40dp lets the last button scroll clear of the edge, and
    // items sit 24dp apart.
    LazyColumn(modifier = Modifier
        .fillMaxSize()
        .padding(paddingValues)
        .padding(horizontal = 20.dp), contentPadding = PaddingValues(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)) {
      item {
        // The header shares `imageUri`, `nicknameInput` and `showNicknameDialog` with the owner,
        // so avatar and nickname edits started here land in those holders.
        ProfileHeaderItem(avatarUrlToLoad, imagePickerLauncher, imageUri,
            profile, nicknameInput, showNicknameDialog)
      }
      item {
        ProfileInfoItem(profile, context, showPaySheet)
      }
      item {
        // The expand flag plus four pairs are passed through, each pairing a word list (the
        // familiar words as a Set) with the flag for its own full screen.
        WordCollectionSection(isWordCollectionExpanded, authViewModel, myWordcollection,
            showMyWordcollectionScreen, graduatedWords, showGraduatedWordsScreen,
            familiarWords, showFamiliarWordsScreen, lapsedWords, showLapsedWordsScreen)
      }
      item {
        // `onNavigateToMyNotes` may be null and is forwarded unchanged.
        ArticlesAndFootprintItem(onNavigateToMyNotes, showFavoriteArticlesScreen,
            showReadingFootprintScreen)
      }
      // Account settings group, with its title, privacy policy, account deletion and logout.
      item {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          SectionTitle(title = "账号设置")
          // Both menu items only set their flag to true, and nothing in this class sets it back to
          // false.
          CandyMenuItem(icon = Icons.Default.PrivacyTip, title = "隐私政策",
              subTitle = "点击查看完整条款", color = Color.Gray, onClick = {
                showPrivacyPolicy.value = true
              })
          CandyMenuItem(icon = Icons.Default.DeleteForever, title = "注销账号",
              subTitle = "永久删除账号及数据", color = Color.Red, onClick = {
                showDeleteAccountDialog.value = true
              })
          // On each tap, `logout()` on the view model runs before the owner's `onLoggedOut`
          // callback.
          Button(onClick = {
                authViewModel.logout()
                onLoggedOut()
              }, modifier = Modifier
              .fillMaxWidth()
              .height(56.dp)
              .shadow(elevation = 4.dp, shape = RoundedCornerShape(16.dp), spotColor =
                  CandyPink.copy(alpha = 0.4f)), shape = RoundedCornerShape(16.dp),
              colors = ButtonDefaults.buttonColors(containerColor = CandyPink),
              content = { Text(text = "退出登录") })
        }
      }
    }
  }
}
