package com.evrafen.ui.viewmodel

import com.evrafen.data.subscription.UserSubscriptionStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted status replaces only userStatus and leaves every other UI state field
 * unchanged.
 */
class SubscriptionStatusCollector(private val viewModel: WatchViewModel) : FlowCollector<UserSubscriptionStatus> {
    override suspend fun emit(status: UserSubscriptionStatus) {
        viewModel._uiState.value = viewModel._uiState.value.copy(userStatus = status)
    }
}
