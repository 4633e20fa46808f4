package companion.misc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Explains one row of the health detail screen: kind 0 steps, 1 exercise minutes, 2 active hours.
 */
public class HealthInfoDialog extends Dialog {
    private static final int[] TITLES = {
            R.string.health_info_step_title, R.string.health_info_time_title, R.string.health_info_count_title};
    private static final int[] MESSAGES = {
            R.string.health_info_step_message, R.string.health_info_time_message, R.string.health_info_count_message};
    private final int kind;

    public HealthInfoDialog(Context context, int kind) {
        super(context);
        if (kind < 0 || kind >= TITLES.length) {
            throw new IllegalArgumentException("kind " + kind);
        }
        this.kind = kind;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.health_info_dialog);
        ((TextView) findViewById(R.id.health_info_title)).setText(TITLES[kind]);
        ((TextView) findViewById(R.id.health_info_message)).setText(MESSAGES[kind]);
        findViewById(R.id.health_info_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
