/*
 * Binds one magazine issue to the click callback; invoking it passes that issue on.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.MagazineIssue

internal class MagazineIssueClickAction(
    private val onIssueClick: (MagazineIssue) -> Unit,
    private val issue: MagazineIssue
) : Function0<Unit> {
    override fun invoke() {
        onIssueClick(issue)
    }
}
