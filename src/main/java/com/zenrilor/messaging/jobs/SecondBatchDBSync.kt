/*
 * Background job that runs a second database sync pass and records its completion in preferences.
 * onRunJob calls handle, which builds a DatabaseSync with a listener whose onDone sets
 * SECOND_BATCH_DONE, then starts the second pack with the job's context. SUCCESS is returned after
 * handle returns, whether or not onDone has fired yet.
 */
package com.zenrilor.messaging.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ProgressUpdateListener

class SecondBatchDBSync : Job() {
    private var newJobId = 0

    override fun onRunJob(params: Params): Result {
        handle()
        return Result.SUCCESS
    }

    private fun handle(){
        DatabaseSync(object : ProgressUpdateListener{
            override fun onDone() {
                CAPreferences.setBoolean(CAPreference.SECOND_BATCH_DONE, true)
            }

            // Progress values are ignored; only completion is recorded.
            override fun onProgressUpdate(current: Int) {
            }

        }).also {
            // The instance is set up before the static startSecondPack call, which receives only
            // the context.
            it.setListener()
            DatabaseSync.startSecondPack(context)
        }

    }

    override fun onReschedule(newJobId: Int) {
        this.newJobId = newJobId
    }
    companion object {
        fun scheduleDatabaseSyncJob() {
            // setUpdateCurrent(true) lets a new request with this tag replace a pending one rather
            // than adding a duplicate.
            JobRequest.Builder("job_batch_db_sync")
                .startNow()
                .setUpdateCurrent(true)
                .build()
                .schedule()
        }
    }

}
