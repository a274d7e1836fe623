package com.briverel.bountyboard.data.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules [PushWorker] as one unique periodic job, every 15 minutes (WorkManager's minimum)
 * while a network is available.
 */
object PushScheduler {

    private const val WORK_NAME = "bb_push_poll"

    /** KEEP leaves an already scheduled job and its timing alone, so repeated calls are cheap. */
    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(PushWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
