/*
 * Dialog for renaming a recording. It shows the base name of the item's title for editing, checks
 * every change, and on save passes the edited name plus the original extension to the callback. A
 * name is rejected when it is blank, has 50 or more characters, contains any of \ / : * ? " < > |,
 * or names a file that already exists in the recording directory. The save button stays disabled
 * while any of these errors holds.
 */
package companion.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.torsazo.companion.R;

import java.io.File;

public class RenameDialog extends AlertDialog {
    private DataMapItem item;
    private String title;
    private String extension;

    private EditText nameEdit;
    private View cancelButton;
    private View saveButton;

    private RenameCallback callback;


    public RenameDialog(Context context, DataMapItem item, RenameCallback callback) {
        super(context);
        this.item = item;
        title = this.item.getDataMap().getString("title");
        // The extension keeps its dot and stays fixed for the dialog's life, so the user edits
        // only the base name.
        extension = RecordFileUtils.getExtension(title);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View contentView = getLayoutInflater().inflate(R.layout.record_rename_dialog, null);
        setContentView(contentView);

        nameEdit = (EditText) contentView.findViewById(R.id.content);

        nameEdit.setText(RecordFileUtils.getBaseName(title));
        // The watcher is added after setText, so the starting name is not checked until the first
        // edit.
        nameEdit.addTextChangedListener(new FileNameWatcher(RecordFileUtils.recordDir));

        cancelButton = contentView.findViewById(R.id.cancle);
        saveButton = contentView.findViewById(R.id.save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenameDialog.this.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save does not dismiss the dialog here; only the callback is invoked.
                callback.onRename(item, nameEdit.getText().toString() + extension);
            }
        });

        // Asks for the soft keyboard to show when the dialog appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    class FileNameWatcher implements TextWatcher {
        final String directory;

        FileNameWatcher(String dir) {
            directory = dir;
        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            boolean hasError = false;
            // The length counts the base name alone, without the extension, and exactly 50
            // characters is already too long.
            boolean tooLong = s != null && s.length() >= 50;
            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim())) {
                if (tooLong) {
                    nameEdit.setError(getContext().getString(R.string.error_filename_too_long));
                    hasError = true;
                } else if (s != null) {
                    for (int i = 0; i < s.length(); i++) {
                        if ("\\/:*?\"<>|".contains(String.valueOf(s.charAt(i)))) {
                            nameEdit.setError(getContext().getString(R.string.error_filename_illegal_char));
                            hasError = true;
                            break;
                        }
                    }
                    if (!hasError && !TextUtils.isEmpty(directory) &&
                            new File(directory, s.toString() + extension).exists()) {
                        nameEdit.setError(getContext().getString(R.string.rename_exist));
                        hasError = true;
                    }
                }
            } else {
                // Empty or whitespace-only input disables save without showing an error message.
                hasError = true;
            }
            saveButton.setEnabled(!hasError);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public interface RenameCallback {

        void onRename(DataMapItem item, String newName);
    }
}
