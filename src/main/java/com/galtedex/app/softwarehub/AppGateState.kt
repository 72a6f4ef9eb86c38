/*
 * The three states of the app entry gate, observed through AppGateViewModel.state.
 */
package com.galtedex.app.softwarehub

sealed interface AppGateState {
    data object CheckingUpdate : AppGateState
    data class ForceUpdate(val info: UpdateInfo) : AppGateState
    data object Ready : AppGateState
}
