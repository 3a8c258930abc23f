package io.medrecord.desktop.handler

import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

object OfflineUploadManager {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Insertion-ordered and synchronized because jobs add and remove themselves from IO threads
     * while cancelAll and waitAll read it.
     */
    private val activeOfflineJobs = Collections.synchronizedSet(LinkedHashSet<Job>())

    /**
     * Starts an offline job that is tracked until completion.
     */
    fun launchTracked(block: suspend () -> Unit): Job {
        // lateinit lets the finally block refer to the job that launch is still creating; the job
        // starts only once it is in the set, so its removal always comes after the add.
        lateinit var job: Job

        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                activeOfflineJobs.remove(job)
            }
        }

        activeOfflineJobs.add(job)
        job.start()
        return job
    }

    /** Stops all offline workers immediately. */
    fun cancelAll() {
        scope.coroutineContext.cancelChildren()
        activeOfflineJobs.clear()
    }

    /** Lets all offline workers finish gracefully. */
    suspend fun waitAll() {
        // Joins a snapshot copy, so jobs removing themselves during the wait cannot disturb
        // iteration.
        activeOfflineJobs.toList().joinAll()
        activeOfflineJobs.clear()
    }
}
