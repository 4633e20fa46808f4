/*
 * Alert dialog with no title bar whose whole body is the view given to the constructor.
 */
package companion.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class ContentDialog extends AlertDialog {
    private View contentView;

    public ContentDialog(Context context, View v) {
        super(context);
        contentView = v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(contentView);
    }
}
