/*
 * Wraps the profile card content in a white, rounded card used as one lazy list item, passing the
 * avatar URL, the image picker launcher and the caller's Compose state holders straight through to
 * ProfileCardContent. The card keeps no state of its own. Any change made through imageUri,
 * nicknameInput or showNicknameDialog updates state the caller owns, and the caller recomposes
 * with it.
 */
package com.evvotor.learnielts.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.UserProfile

/**
 * Only references are held here, so the State and MutableState objects are the caller's own
 * instances and reads follow their current values.
 */
private class ProfileCardItem(
    private val avatarUrlToLoad: String?,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val imageUri: MutableState<Uri?>,
    private val profile: State<UserProfile?>,
    private val nicknameInput: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>,
) {
    /**
     * The operator lets an instance be called like a composable function inside a lazy item block.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(24.dp),
                    spotColor = savanaText.copy(alpha = 0.05f),
                ),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            ProfileCardContent(
                avatarUrlToLoad = avatarUrlToLoad,
                imagePickerLauncher = imagePickerLauncher,
                imageUri = imageUri,
                profile = profile,
                nicknameInput = nicknameInput,
                showNicknameDialog = showNicknameDialog,
            )
        }
    }
}
