/*
 * State the activity renders: progress is a fraction from 0 to 1, and a non-null customView
 * overrides everything else.
 */
package app.web

import android.view.View

data class WebUiState(
    val progress: Float,
    val isLoading: Boolean,
    val loadState: LoadState,
    val isPageVisible: Boolean,
    val customView: View?
)

sealed interface LoadState

object IdleLoadState : LoadState

object DomainSwitchLoadState : LoadState

object NetworkErrorLoadState : LoadState

object UnknownErrorLoadState : LoadState
