/*
 * Lets the user add, edit, delete and move to the top the quick-reply presets stored behind
 * SmsUris.QuickMessages.CONTENT_URI. The list is rebuilt from a fresh cursor on each resume. A
 * ContentObserver posts to a Handler, so any change to the presets re-checks whether the list or
 * the empty placeholder is shown. The add and edit dialogs are managed dialogs that reuse two
 * inflated input views, and the edit dialog finds its row through the static selectedId, which
 * must be set before it is shown. Writes go through the content resolver, and each one reports
 * success or failure with a toast.
 */
package com.torsazo.stream.sms;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;

import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.CounterTextWatcher;
import companion.misc.SmsUris;
import companion.misc.SmsUtils;

/**
 * Interface for configuring quick reply presets for message notifications.
 */
public class QuickReplyActivity extends BaseTabActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    /**
     * Context-menu item ids, offset from Menu.FIRST; onContextItemSelected switches on these
     * values.
     */
    private static final int DELETE_MENU_ITEM = Menu.FIRST;
    private static final int EDIT_MENU_ITEM = Menu.FIRST + 1;
    private static final int REORDER_MENU_ITEM = Menu.FIRST + 2;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on these same
     * values.
     */
    private static final int DIALOG_ADD_QUICKREPLY = 1;
    private static final int DIALOG_EDIT_QUICKREPLY = 2;

    private ListView presetList;
    private RelativeLayout emptyLayout;
    private Button addButton;
    private EditText addInput;
    private EditText editInput;
    private TextView addCounter;
    private TextView editCounter;
    /**
     * The same layout is inflated twice, so each dialog owns its own input field and counter.
     */
    private View addView;
    private View editView;
    private ContentResolver resolver;

    /**
     * Row id of the preset being edited. It is set by the context menu or an item click before the
     * edit dialog is shown, and read when that dialog is prepared and submitted. Because it is
     * static, every instance of this activity shares it.
     */
    private static String selectedId;

    private InputMethodManager inputMethodManager;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_reply);
        setTitle(R.string.quick_reply_title);
        presetList = (ListView) findViewById(R.id.list);
        presetList.setOnItemClickListener(this);
        registerForContextMenu(presetList);
        emptyLayout = (RelativeLayout) findViewById(R.id.add_qm_center_layout);
        addButton = (Button) findViewById(R.id.add_qm_btn);
        addButton.setOnClickListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        addView = inflater.inflate(R.layout.message_presets_configure, null);
        editView = inflater.inflate(R.layout.message_presets_configure, null);
        addInput = (EditText) addView.findViewById(R.id.QuickReplyEditText);
        editInput = (EditText) editView.findViewById(R.id.QuickReplyEditText);
        addCounter = (TextView) addView.findViewById(R.id.QuickReplyCounterTextView);
        editCounter = (TextView) editView.findViewById(R.id.QuickReplyCounterTextView);
        addInput.addTextChangedListener(new CounterTextWatcher(this, addCounter));
        editInput.addTextChangedListener(new CounterTextWatcher(this, editCounter));
        addInput.setOnEditorActionListener(this);
        editInput.setOnEditorActionListener(this);
        resolver = getContentResolver();
        // With notifyForDescendants set to true, changes on item URIs under the content URI, such
        // as quickmessages/5, also reach the observer. It is unregistered in onDestroy.
        resolver.registerContentObserver(
                SmsUris.QuickMessages.CONTENT_URI, true, contentObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateEmptyState reads the adapter's count, so the list has to be rebuilt first.
        refreshList();
        updateEmptyState();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is only inflated when at least one preset exists. updateEmptyState calls
        // invalidateOptionsMenu, so this check runs again whenever the count may have changed.
        if (presetList.getAdapter().getCount() > 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.config_quickmessages, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.add_menu_item) {
            // Adding is refused at 10 presets: with 10 rows the toast is shown and the add dialog
            // is not opened.
            if (presetList.getAdapter().getCount() >= 10) {
                Toast.makeText(this, R.string.max_quick_reply_tips, Toast.LENGTH_LONG).show();
                return true;
            }
            showDialog(DIALOG_ADD_QUICKREPLY);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // if there are presets to edit...
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).id != -1) {
            menu.add(0, EDIT_MENU_ITEM, 0, R.string.message_presets_edit_text);
            menu.add(0, DELETE_MENU_ITEM, 0, R.string.message_presets_delete_text);
            menu.add(0, REORDER_MENU_ITEM, 0, R.string.message_presets_reorder_text);
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (menuInfo.id != -1) {
            handled = true;
            // The row id is passed on as a string, the form used by selectedId and by the URI
            // builders; for example, id 7 becomes "7".
            String id = String.valueOf(menuInfo.id);

            switch (item.getItemId()) {
                case DELETE_MENU_ITEM: {
                    deletePreset(id);
                    break;
                }
                case EDIT_MENU_ITEM: {
                    selectedId = id;
                    showDialog(DIALOG_EDIT_QUICKREPLY);
                    break;
                }
                case REORDER_MENU_ITEM: {
                    reorderPreset(id);
                    break;
                }
                default: {
                    // Any item id other than the three defined here is left to the superclass,
                    // whose answer becomes the return value.
                    handled = super.onContextItemSelected(item);
                }
            }
        }

        return handled;
    }

    /**
     * Shared by both dialogs. After either one closes, the window's soft input mode is set back to
     * always hidden, undoing the keyboard opened in onPrepareDialog.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.v("QuickReply", "dismissed!");
            restoreInputMode();
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Unknown dialog ids fall to the default case and return null.
        ConfirmDialog dialog = null;

        switch (id) {
            case DIALOG_ADD_QUICKREPLY: {
                dialog = new ConfirmDialog(this);
                dialog.setTitleText((CharSequence) getString(R.string.message_presets_add));
                dialog.setCustomView(addView);
                dialog.setButtonLabels(getResources().getString(android.R.string.cancel),
                        getResources().getString(R.string.message_presets_add_text));
                // A final copy so the anonymous listener can dismiss this exact dialog.
                final ConfirmDialog confirmDialog = dialog;
                dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onSubmit() {
                        confirmDialog.dismiss();
                        // The text is read at submit time. addPreset ignores text that is blank
                        // after trimming, so an empty submit only closes the dialog.
                        addPreset(addInput.getText().toString());
                    }
                });
                dialog.setOnDismissListener(dismissListener);
                break;
            }
            case DIALOG_EDIT_QUICKREPLY: {
                dialog = new ConfirmDialog(this);
                dialog.setTitleText((CharSequence) getString(R.string.message_presets_edit));
                dialog.setCustomView(editView);
                dialog.setButtonLabels(getResources().getString(android.R.string.cancel),
                        getResources().getString(R.string.message_presets_save_text));
                final ConfirmDialog confirmDialog = dialog;
                dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onSubmit() {
                        confirmDialog.dismiss();
                        // Saves to whatever row selectedId names when the button is pressed.
                        savePreset(selectedId, editInput.getText().toString());
                    }
                });
                dialog.setOnDismissListener(dismissListener);
                break;
            }
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ADD_QUICKREPLY: {
                addInput.setText("");
                addInput.requestFocus();
                showKeyboard();
                break;
            }
            case DIALOG_EDIT_QUICKREPLY: {
                loadPresetIntoEditor(selectedId);
                editInput.requestFocus();
                showKeyboard();
                break;
            }
            default:
                break;
        }
    }

    private void refreshList() {
        // The cursor of the last resume is let go before a new one takes its place.
        if (presetList.getAdapter() != null) {
            Cursor old = ((SimpleCursorAdapter) presetList.getAdapter()).getCursor();
            stopManagingCursor(old);
            old.close();
        }
        Cursor cursor = getContentResolver()
                .query(SmsUris.QuickMessages.CONTENT_URI, null, null, null, null);
        // A managed cursor follows the activity's lifecycle; refreshList stops managing it itself
        // before closing it on the next resume.
        startManagingCursor(cursor);

        if (cursor != null) {
            String[] columns = {"quickmessage_message", "_id"};
            int[] viewIds = {android.R.id.text1};
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                    R.layout.simple_list_item_1_medium, cursor,
                    columns, viewIds);
            bindAdapter(adapter);
        }
    }

    private void bindAdapter(SimpleCursorAdapter adapter) {
        presetList.setAdapter(adapter);
    }

    private void loadPresetIntoEditor(String id) {
        Cursor cursor = getContentResolver()
                .query(SmsUris.QuickMessages.buildItemUri(id), null, null, null, null);

        // If the row no longer exists or the query returns null, the editor is left empty instead
        // of failing.
        if (cursor != null && cursor.moveToFirst()) {
            CharSequence msg = cursor.getString(cursor.getColumnIndexOrThrow(
                    "quickmessage_message"));
            editInput.setText(msg);
            // Places the caret after the loaded text, so typing continues at the end.
            editInput.setSelection(msg.length());
        } else {
            editInput.setText("");
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    private boolean savePreset(String id, String text) {
        boolean result = false;
        // The trimmed copy is only used for the blank check; the untrimmed text is what gets
        // stored. For example, "  ok " is saved with its spaces, while "   " saves nothing and
        // returns false without a toast.
        String value = text.trim();

        if (value.length() != 0) {
            // update db with the updated quickreply text
            ContentValues values = new ContentValues();
            values.put("quickmessage_message", text);
            int updateCount = getContentResolver()
                    .update(SmsUris.QuickMessages.buildItemUri(id), values, null, null);
            // Success means exactly one row was updated. A count of 0, for example when the row
            // was deleted meanwhile, shows the error toast.
            result = updateCount == 1;

            if (result) {
                showToast(R.string.message_presets_save_toast);
            } else {
                showToast(R.string.message_presets_error_toast);
            }
        }

        return result;
    }

    private boolean deletePreset(String id) {
        int deleteCount = getContentResolver()
                .delete(SmsUris.QuickMessages.buildItemUri(id), null, null);
        // Success means exactly one row was deleted; any other count shows the error toast.
        boolean result = deleteCount == 1;
        if (result) {
            showToast(R.string.message_presets_delete_toast);
        } else {
            showToast(R.string.message_presets_error_toast);
        }
        return result;
    }

    private String addPreset(String text) {
        // insert the new quickreply text into the db
        String result = null;
        String value = text.trim();
        if (value.length() != 0) {
            ContentValues values = new ContentValues();
            values.put("quickmessage_message", text);
            // A null URI means the insert failed. Otherwise the new row's id is taken from the
            // returned item URI and becomes the result.
            Uri uri = getContentResolver().insert(SmsUris.QuickMessages.CONTENT_URI, values);
            if (uri == null) {
                showToast(R.string.message_presets_error_toast);
            } else {
                showToast(R.string.message_presets_add_toast);
                result = SmsUris.QuickMessages.extractId(uri);
            }
        }
        return result;
    }

    private boolean reorderPreset(String id) {
        int updateCount = getContentResolver()
                .update(SmsUris.QuickMessages.buildOrderUri(id), null, null, null);
        boolean result = 1 == updateCount;
        if (result) {
            showToast(R.string.message_presets_reorder_toast);
        } else {
            showToast(R.string.message_presets_error_toast);
        }
        return result;
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    // Open the software keyboard when the preset dialog is shown
    // and indicate to the user that this is an editable text box
    private void showKeyboard() {
        // The input method manager is looked up once and cached for later dialogs.
        if (inputMethodManager == null) {
            inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Restore the desired user-experience (no software keyboard at start)
    private void restoreInputMode() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Returns true only when a focusable view exists below the given one and has been asked to
     * take focus.
     */
    private boolean moveFocusForward(final TextView txtview) {
        boolean result = false;
        final View nextFocus = txtview.focusSearch(View.FOCUS_DOWN);
        if (nextFocus != null) {
            nextFocus.requestFocus();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onEditorAction(final TextView txtview, final int actionId,
            final KeyEvent keyEvent) {
        // Handles the action only when a key event exists, such as Enter from a hardware keyboard,
        // and Shift is not held. IME actions that arrive with a null event, and Shift+Enter,
        // return false and keep their default behaviour.
        return keyEvent != null
                && !keyEvent.isShiftPressed()
                && txtview != null
                && moveFocusForward(txtview);
    }

    private void updateEmptyState() {
        // Exactly one of the list and the empty placeholder is visible, based on the adapter's
        // current row count.
        if (presetList.getAdapter().getCount() > 0) {
            presetList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            presetList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // The options menu depends on the count, so it is rebuilt whenever the visibility is
        // recomputed.
        invalidateOptionsMenu();
    }

    @SuppressWarnings("boxing")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When SmsUtils.isSmsReplyEnabled() is false, the first row opens the add dialog instead
        // of the editor. Every other case edits the clicked row, using the adapter id as
        // selectedId.
        if (position == 0 && !SmsUtils.isSmsReplyEnabled()) {
            showDialog(DIALOG_ADD_QUICKREPLY);
        } else {
            selectedId = String.valueOf(id);
            showDialog(DIALOG_EDIT_QUICKREPLY);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {
            showDialog(DIALOG_ADD_QUICKREPLY);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            updateEmptyState();
        }
    };

    /**
     * The observer is built with the handler above. Each change posts message 0, so only the
     * list's visibility and the menu are recomputed; the cursor itself is replaced on the next
     * resume.
     */
    ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Message.obtain(handler, 0).sendToTarget();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no change notification reaches this activity
        // after it is destroyed.
        resolver.unregisterContentObserver(contentObserver);
    }
}
