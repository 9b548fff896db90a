// Stand-in for the device's job scheduler (android.app.JobSchedulerImpl), which Robolectric only
// records: a scheduled job waits (on a thread of its own) for its minimum latency and, when it
// needs one, for a connected network as the connectivity shadow reports it; then, on the main
// thread, the job's service (WorkManager's SystemJobService, as the manifest names it) is created
// once for the application and its onStartJob called, as the system does. A job cancelled or
// scheduled anew before it starts does not run. Only what the app calls is covered. Registered for
// every Robolectric run in src/test/resources/robolectric.properties.
package stubs.host

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler.ShadowJobSchedulerImpl

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class ShadowJobScheduler : ShadowJobSchedulerImpl() {
    /** The job each id last stood for; a job runs only while it is still the one for its id. */
    private val waiting = ConcurrentHashMap<Int, JobInfo>()

    @Implementation
    override fun schedule(job: JobInfo): Int {
        val result = synchronized(this) { super.schedule(job) }
        if (result != JobScheduler.RESULT_SUCCESS) return result
        val app = RuntimeEnvironment.getApplication()
        val network = app.getSystemService(ConnectivityManager::class.java)
        val due = System.currentTimeMillis() + job.minLatencyMillis
        val needsNetwork = job.requiredNetwork != null || job.networkType != JobInfo.NETWORK_TYPE_NONE
        waiting[job.id] = job
        thread(isDaemon = true, name = "system-job-${job.id}") {
            while (System.currentTimeMillis() < due || needsNetwork && network.activeNetworkInfo?.isConnected != true) {
                if (!current(app, job)) return@thread
                Thread.sleep(100)
            }
            Handler(Looper.getMainLooper()).post {
                if (!current(app, job) || !waiting.remove(job.id, job)) return@post
                synchronized(this) { super.cancel(job.id) }
                val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, job.clipData, job.clipGrantFlags,
                    false, job.isExpedited, false, null, null, network.activeNetwork)
                service(app, job).onStartJob(params)
            }
        }
        return result
    }

    @Implementation
    override fun cancel(jobId: Int) {
        waiting.remove(jobId)
        synchronized(this) { super.cancel(jobId) }
    }

    @Implementation
    override fun cancelAll() {
        waiting.clear()
        synchronized(this) { super.cancelAll() }
    }

    @Implementation
    override fun getAllPendingJobs(): List<JobInfo> = synchronized(this) { super.getAllPendingJobs() }

    private fun current(app: Application, job: JobInfo) = RuntimeEnvironment.getApplication() === app && waiting[job.id] === job

    private companion object {
        /** The job services the system created, for the application they run in. */
        private val services = HashMap<String, JobService>()
        private var device: Application? = null

        fun service(app: Application, job: JobInfo): JobService {
            if (device !== app) {
                services.clear()
                device = app
            }
            return services.getOrPut(job.service.className) {
                Robolectric.buildService(Class.forName(job.service.className).asSubclass(JobService::class.java)).create().get()
            }
        }
    }
}
