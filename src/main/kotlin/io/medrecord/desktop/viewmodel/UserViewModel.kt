package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.isNetworkAvailable
import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.usecase.InitUserUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel that manages user data retrieval and client list fetching.
 *
 * Wraps [InitUserUseCase] to load user information and
 * retrieve the list of clients associated with a given user.
 *
 * @param appState Application-level state used for error handling.
 * @param initUserUseCase Use case for user initialization and client list retrieval.
 * @param dispatcher Coroutine dispatcher to be used for this ViewModel.
 */
class UserViewModel(
    val appState: AppState,
    val initUserUseCase: InitUserUseCase,
    private val networkCheck: (String) -> Boolean = ::isNetworkAvailable,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    private val _clientList = MutableStateFlow<List<PersonPayload>>(emptyList())
    val clientList: StateFlow<List<PersonPayload>> = _clientList
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, so later fetchClientList
     * calls can still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Retrieves the user data through [InitUserUseCase].
     */
    suspend fun getUser() = initUserUseCase.getUser()

    /**
     * Reads the current client list value without returning it.
     */
    fun getClientList() {
        // The value is read and discarded, so calling this has no effect on state or callers.
        _clientList.value
    }

    /**
     * Fetches the client list from the initUserUseCase and updates the state.
     */
    fun fetchClientList(userId: String) {
        // When the network check fails, nothing is launched and clientList keeps its last value,
        // so callers get no error and no update.
        if (isNetworkAvailable("https://api.clinic-backend.example")) {
            coroutineScope.launch {
                try {
                    val list = initUserUseCase.getClientList(userId)
                    // A null result leaves the previous list in place rather than clearing it to
                    // empty.
                    if (list != null) {
                        _clientList.value = list
                    }
                } catch (e: Exception) {
                    // Errors go to the application state under this message key and are not
                    // rethrown; the list stays unchanged.
                    handleException(appState, e, "error.fetch.user")
                }
            }
        }
    }

    private fun isNetworkAvailable(serverUrl: String): Boolean = networkCheck(serverUrl)
}
