package companion.misc;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Makes the app's background jobs by their tag; null for a tag that is not the app's.
 */
public class CompanionJobCreator implements JobCreator {

    @Override
    public Job create(@NonNull String tag) {
        if (SyncSmsRuleJob.TAG.equals(tag)) {
            return new SyncSmsRuleJob();
        }
        return null;
    }
}
