package companion.misc;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Keeps the last card list of the watch in the "ticpay" preferences, so that the list shows at
 * once when the TSM service brings nothing new.
 */
public class CardStore {
    private static final String PREFS_NAME = "ticpay";
    private static final String KEY_CARDS = "cards";

    public static void saveCards(List<CardInfo> cards) {
        Prefs.put(AppContext.getContext(), PREFS_NAME, KEY_CARDS, JSON.toJSONString(cards));
    }

    public static List<CardInfo> loadCards() {
        String json = Prefs.get(AppContext.getContext(), PREFS_NAME, KEY_CARDS, null);
        return json == null ? null : JSON.parseArray(json, CardInfo.class);
    }
}
