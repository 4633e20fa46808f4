package companion.misc;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Shows under a text field how many characters are left in the current SMS part, followed by
 * the number of parts once the text needs more than one.
 */
public class CounterTextWatcher implements TextWatcher {

    private final TextView counter;

    public CounterTextWatcher(Context context, TextView counter) {
        this.counter = counter;
        update("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        update(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void update(CharSequence text) {
        // {parts, code units used, code units left in the last part, code unit size}
        int[] length = SmsMessage.calculateLength(text, false);
        int parts = length[0];
        int left = length[2];
        counter.setText(parts > 1 ? left + " / " + parts : String.valueOf(left));
    }
}
