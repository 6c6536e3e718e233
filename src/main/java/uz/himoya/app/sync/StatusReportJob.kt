/*
 * Once any network is available, runs a single child sync on a worker thread that reports
 * protection as off. onStartJob returns true to keep the job alive until the thread calls
 * jobFinished, which asks for a retry only on FAILED.
 */
package uz.himoya.app.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread
import uz.himoya.app.policy.PolicyRepo

/**
 * Himoya to'xtagach, tarmoq bo'lganda bitta holat hisobotini yuboradi, shunda ota-ona
 * himoya o'chganini biladi.
 */
class StatusReportJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        PolicyRepo.init(this)
        SyncStore.init(this)
        thread(name = "status-report") {
            val outcome = ChildSync.syncOnce(applicationContext, false)
            // Muvaffaqiyatsiz bo'lsa — tizim keyinroq qayta urinadi.
            jobFinished(params, outcome == ChildSync.Outcome.FAILED)
        }
        return true
    }

    /**
     * Returning true asks the system to reschedule a job stopped before it finished.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 4201

        /**
         * Every schedule call uses the same JOB_ID, so it replaces a pending job rather than
         * queuing a second one.
         */
        fun schedule(context: Context) {
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, StatusReportJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            context.getSystemService(JobScheduler::class.java).schedule(job)
        }
    }
}
