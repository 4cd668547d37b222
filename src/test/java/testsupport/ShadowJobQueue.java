package testsupport;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric keeps the JobInfo of enqueued work but drops the work itself, so a JobIntentService
 * never runs. This shadow (registered in robolectric.properties) keeps each enqueued work Intent so
 * that {@link Device#runJobs()} can run it, as the system's job scheduler would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final ConcurrentLinkedQueue<Object[]> pending = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        pending.add(new Object[]{job.getService().getClassName(), new Intent(work.getIntent())});
        return super.enqueue(job, work);
    }
}
