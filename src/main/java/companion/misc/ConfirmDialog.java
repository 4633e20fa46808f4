package companion.misc;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * The app's confirm dialog: a title, a message or a custom view, a cancel and a submit button (or
 * one button), an optional number picker, or a loading text with a spinner and no buttons. The
 * buttons tell the listener (onCancel, onSubmit); with no listener they dismiss the dialog. A
 * single button calls onSubmit.
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmDialogListener {
        void onSubmit();

        void onCancel();
    }

    public interface ButtonListener extends ConfirmDialogListener {
    }

    public interface OnButtonClickListener extends ConfirmDialogListener {
    }

    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentFrame;
    private final NumberPicker numberPicker;
    private final View loadingView;
    private final TextView loadingTextView;
    private final View buttonBar;
    private final Button cancelButton;
    private final Button submitButton;
    private ConfirmDialogListener listener;

    /** A dialog that back and a touch outside do not close. */
    public ConfirmDialog(Context context) {
        this(context, false);
    }

    /**
     * @param cancelable whether back and a touch outside close the dialog
     */
    public ConfirmDialog(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        titleView = (TextView) findViewById(R.id.confirm_title);
        messageView = (TextView) findViewById(R.id.confirm_message);
        contentFrame = (FrameLayout) findViewById(R.id.confirm_content);
        numberPicker = (NumberPicker) findViewById(R.id.confirm_number);
        loadingView = findViewById(R.id.confirm_loading);
        loadingTextView = (TextView) findViewById(R.id.confirm_loading_text);
        buttonBar = findViewById(R.id.confirm_buttons);
        cancelButton = (Button) findViewById(R.id.confirm_cancel);
        submitButton = (Button) findViewById(R.id.confirm_submit);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                } else {
                    dismiss();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSubmit();
                } else {
                    dismiss();
                }
            }
        });
    }

    // ----- title and message -----

    @Override
    public void setTitle(CharSequence title) {
        showText(titleView, title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public void setMessage(CharSequence message) {
        showText(messageView, message);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }

    public void setMessage(CharSequence title, CharSequence message) {
        setTitle(title);
        setMessage(message);
    }

    public void setContent(CharSequence message) {
        setMessage(message);
    }

    public void setContent(CharSequence title, CharSequence message) {
        setMessage(title, message);
    }

    public void setContent(int titleId, int messageId) {
        setTitleAndMessage(titleId, messageId);
    }

    public void setTitleAndMessage(CharSequence title, CharSequence message) {
        setMessage(title, message);
    }

    public void setTitleAndMessage(int titleId, int messageId) {
        setMessage(getContext().getText(titleId), getContext().getText(messageId));
    }

    public void setTitleAndMessageText(CharSequence title, CharSequence message) {
        setMessage(title, message);
    }

    public void setTitleAndContent(CharSequence title, CharSequence message) {
        setMessage(title, message);
    }

    public void setTitleAndContent(int titleId, int messageId) {
        setTitleAndMessage(titleId, messageId);
    }

    /** Shows the view in place of the message. */
    public void setCustomView(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view);
        contentFrame.setVisibility(View.VISIBLE);
    }

    // ----- buttons -----

    /** Labels both buttons; a null label hides its button. */
    public void setButtons(String cancelText, String submitText) {
        showButton(cancelButton, cancelText);
        showButton(submitButton, submitText);
    }

    public void setButtonLabels(String cancelText, String submitText) {
        setButtons(cancelText, submitText);
    }

    public void setButtonTexts(String cancelText, String submitText) {
        setButtons(cancelText, submitText);
    }

    public void setSubmitText(String submitText) {
        showButton(submitButton, submitText);
    }

    /** One button with this label; it calls onSubmit. */
    public void setSingleButton(String text) {
        setButtons(null, text);
    }

    public void setButton(String text) {
        setSingleButton(text);
    }

    public void setConfirmText(String text) {
        setSingleButton(text);
    }

    public void setButtonText(String text) {
        setSingleButton(text);
    }

    public void setCancelText(String text) {
        setSingleButton(text);
    }

    public void hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void setConfirmListener(ConfirmDialogListener listener) {
        setListener(listener);
    }

    public void setDialogListener(ConfirmDialogListener listener) {
        setListener(listener);
    }

    public void setButtonListener(ButtonListener listener) {
        setListener(listener);
    }

    // ----- number picker -----

    /** Shows a picker of the whole numbers min..max, starting at value (kept inside the range). */
    public void setNumberRange(int min, int max, int value) {
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(Math.max(min, Math.min(max, value)));
        numberPicker.setVisibility(View.VISIBLE);
    }

    public int getNumber() {
        return numberPicker.getValue();
    }

    // ----- loading -----

    /** Turns the dialog into a loading one: a spinner and this text, no buttons. */
    public void setLoadingText(CharSequence text) {
        loadingTextView.setText(text);
        loadingView.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.GONE);
    }

    public void setLoadingText(int textId) {
        setLoadingText(getContext().getText(textId));
    }

    public void setTip(int textId) {
        setLoadingText(textId);
    }

    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void showButton(Button button, String text) {
        if (text == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }
}
