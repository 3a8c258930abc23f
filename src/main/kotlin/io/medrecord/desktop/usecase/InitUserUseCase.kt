/*
 * Loads the signed-in person and a client list through the person repository, using the user id
 * held by SessionManager.
 */
package io.medrecord.desktop.usecase

import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.repository.PersonRepository
import io.medrecord.desktop.state.SessionManager

class InitUserUseCase(private val personRepository: PersonRepository) {
    /**
     * Returns null without calling the repository when no user id is set.
     */
    suspend fun getUser(): PersonPayload? = SessionManager.userId?.let {
        personRepository.getPerson(it)
    }

    suspend fun getClientList(userId: String): List<PersonPayload>? =
        personRepository.getClientList(userId)
}
