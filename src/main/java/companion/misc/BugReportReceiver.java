package companion.misc;

import android.content.Context;
import android.os.Environment;

import com.torsazo.companion.TorsazoClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the reports the watch sends back after the feedback form asked for them
 * (/companion/get_reports; the watch answers on the path it was asked on, its reports as one zip
 * archive): writes them as feedback/logs/wear_reports.zip on external storage and uploads the
 * whole feedback folder through LogUploader.uploadFeedback.
 */
public class BugReportReceiver implements MessageApi.MessageListener {
    private static final String TAG = "BugReportReceiver";
    static final String PATH_GET_REPORTS = "/companion/get_reports";
    static final String REPORT_FILE = "wear_reports.zip";

    private static BugReportReceiver sInstance;

    /**
     * Created once; from then on it listens for the watch's reports.
     */
    public static synchronized BugReportReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new BugReportReceiver();
            SettingsStore.MESSAGE_API.addListener(TorsazoClient.getInstance(), sInstance);
        }
        return sInstance;
    }

    private BugReportReceiver() {
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        if (!PATH_GET_REPORTS.equals(event.getPath())) {
            return;
        }
        File logs = new File(Environment.getExternalStorageDirectory(),
                "feedback" + File.separator + "logs");
        if (!logs.isDirectory() && !logs.mkdirs()) {
            LogManager2.log(TAG, "failed to create " + logs);
            return;
        }
        byte[] report = event.getData();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(logs, REPORT_FILE));
            out.write(report == null ? new byte[0] : report);
        } catch (IOException e) {
            LogManager2.log(TAG, "failed to write the watch's reports", e);
            return;
        } finally {
            IoUtils.closeQuietly(out);
        }
        Context context = AppContext.getContext();
        new LogUploader(context).uploadFeedback();
    }
}
