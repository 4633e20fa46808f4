package companion.misc;

import android.content.Context;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;

/**
 * The app's background jobs over the job library's JobManager (com.evernote:android-job): with()
 * makes the process's JobManager, addCreator() gives it the creator that makes the jobs by tag.
 */
public class BackgroundJobs {
    private final JobManager jobManager;

    private BackgroundJobs(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    public static BackgroundJobs with(Context context) {
        return new BackgroundJobs(JobManager.create(context));
    }

    public BackgroundJobs addCreator(JobCreator creator) {
        jobManager.addJobCreator(creator);
        return this;
    }
}
