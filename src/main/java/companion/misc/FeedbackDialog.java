/*
 * Shows a full-width sheet pinned to the bottom of the screen that offers camera, photo library or
 * cancel, and passes the first two choices to a ChoiceListener. The constructor sizes the window
 * and wires all three rows to onClick, which forwards the choice and then closes the dialog.
 */
package companion.misc;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torsazo.companion.R;

public class FeedbackDialog extends Dialog implements View.OnClickListener {
    private View cameraView;
    private View photoView;
    private View cancelView;

    /**
     * Optional; while it is null, a tap on camera or photo only closes the dialog.
     */
    private ChoiceListener listener;

    public FeedbackDialog(Context context, int theme) {
        super(context, theme);
        initViews();
    }

    /**
     * Runs from the constructor, so the rows exist and are clickable before show is called. Window
     * gravity and width are applied before the layout is inflated.
     */
    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        setContentView(R.layout.dialog_feedback);
        cameraView = findViewById(R.id.ll_camera);
        photoView = findViewById(R.id.ll_photo);
        cancelView = findViewById(R.id.ll_cancel);
        cameraView.setOnClickListener(this);
        photoView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    public interface ChoiceListener {
        void onCamera();

        void onPhoto();
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Cancel and any other id fall to default, and dismiss runs after the switch, so every tap
        // closes the dialog whether or not a callback ran.
        switch (v.getId()) {
            case R.id.ll_camera:
                if (listener != null) {
                    listener.onCamera();
                }
                break;
            case R.id.ll_photo:
                if (listener != null) {
                    listener.onPhoto();
                }
                break;
            default:
                break;
        }
        dismiss();
    }
}
