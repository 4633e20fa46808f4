package companion.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;

import java.nio.charset.StandardCharsets;

/**
 * Find watch: asks the watch to ring (FIND_WATCH_PATH, {"mFindWatchOn":true}, the counterpart of
 * the watch's "/companion/find_phone") and shows a dialog whose stop button asks it to stop
 * ({"mFindWatchOn":false}). When the watch reports the end ("/companion/find_watch_end", which
 * CompanionMessageReceiver hands to onFindWatchEnd), the caller's message goes to the caller's
 * handler, which closes the dialog with dismiss(). A request the watch cannot get closes it at once.
 */
public class FindWatchHelper {
    static final String FIND_WATCH_PATH = "/companion/find_watch";
    private static final String NODE_ID = "default_node";

    /** The helper whose watch is ringing; the end of the ring goes to its handler. */
    private static FindWatchHelper sRunning;

    private final Activity mActivity;
    private Handler mHandler;
    private int mWhat;
    private AlertDialog mDialog;

    public FindWatchHelper(Activity activity) {
        mActivity = activity;
    }

    public void start(Handler handler, int what) {
        synchronized (FindWatchHelper.class) {
            mHandler = handler;
            mWhat = what;
            sRunning = this;
        }
        send(true);
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.find_watch_finding)
                    .setCancelable(false)
                    .setNegativeButton(R.string.find_watch_stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            send(false);
                            dismiss();
                        }
                    })
                    .create();
        }
        mDialog.show();
    }

    public void dismiss() {
        synchronized (FindWatchHelper.class) {
            if (sRunning == this) {
                sRunning = null;
            }
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void release() {
        dismiss();
        mHandler = null;
        mDialog = null;
    }

    /** The watch stopped ringing: the running helper's message goes to its handler; none, nothing. */
    public static void onFindWatchEnd() {
        Handler handler;
        int what;
        synchronized (FindWatchHelper.class) {
            if (sRunning == null || sRunning.mHandler == null) {
                return;
            }
            handler = sRunning.mHandler;
            what = sRunning.mWhat;
            sRunning = null;
        }
        handler.sendEmptyMessage(what);
    }

    private void send(final boolean on) {
        byte[] data = ("{\"mFindWatchOn\":" + on + "}").getBytes(StandardCharsets.UTF_8);
        SettingsStore.MESSAGE_API.sendMessage(TorsazoClient.getInstance(), NODE_ID, FIND_WATCH_PATH, data)
                .setResultCallback(new ResultCallback<MessageApi.MessageResult>() {
                    @Override
                    public void onResult(MessageApi.MessageResult result) {
                        if (on && (result == null || !result.getStatus().isSuccess())) {
                            Toast.makeText(mActivity, R.string.find_watch_failed, Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                });
    }
}
