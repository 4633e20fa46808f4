package companion.misc;

import com.torsazo.companion.R;

/**
 * The text for a card's status code: "01" is a card ready to pay, any other code one that is not
 * activated yet; no code has no text.
 */
public class SCCardStatusUtils {

    public static String getStatusText(String status) {
        if (status == null) {
            return null;
        }
        return AppContext.getContext().getString("01".equals(status)
                ? R.string.ticpay_card_status_ready : R.string.ticpay_card_status_inactive);
    }
}
