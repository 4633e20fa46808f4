package companion.misc;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch's bank cards while the bank-card screen is open: the cards the TSM service listed
 * (first those CardStore kept), the default card's aid and the watch's device parameters.
 */
public class CardManager {
    private static CardManager instance;
    /** The card list the card account service last got, so the same list is not sent twice. */
    private static List<String> uploaded;

    private List<CardInfo> cards;
    private String defaultAid;
    private String deviceId;
    private String tsmId;
    private boolean keyguardEnabled;
    private boolean spdEnabled;

    public static synchronized CardManager getInstance() {
        if (instance == null) {
            instance = new CardManager();
        }
        return instance;
    }

    public void init() {
        cards = CardStore.loadCards();
    }

    public void release() {
        cards = null;
        defaultAid = null;
    }

    public List<CardInfo> getCards() {
        return cards;
    }

    public void setCards(List<CardInfo> cards) {
        this.cards = cards;
        markDefault();
    }

    /**
     * A copy of all cards, for the caller to sort.
     */
    public List<CardInfo> getAllCards() {
        return getCardList();
    }

    /**
     * A copy of the cards, empty when there are none.
     */
    public List<CardInfo> getCardList() {
        return cards == null ? new ArrayList<CardInfo>() : new ArrayList<>(cards);
    }

    /**
     * The default card's name, for the chooser row.
     */
    public String getCardTitle() {
        if (cards != null) {
            for (CardInfo card : cards) {
                if (card.isDefault) {
                    return card.getDisplayName();
                }
            }
        }
        return null;
    }

    public String getUserId() {
        return AccountManager.getInstance(AppContext.getContext()).getUserId();
    }

    public void setDefaultAid(String aid) {
        defaultAid = aid;
        markDefault();
    }

    private void markDefault() {
        if (cards != null) {
            for (CardInfo card : cards) {
                card.isDefault = !TextUtils.isEmpty(defaultAid) && defaultAid.equals(card.appId);
            }
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTsmId() {
        return tsmId;
    }

    public void setTsmId(String tsmId) {
        this.tsmId = tsmId;
    }

    public boolean isKeyguardEnabled() {
        return keyguardEnabled;
    }

    public void setKeyguardEnabled(boolean keyguardEnabled) {
        this.keyguardEnabled = keyguardEnabled;
    }

    public void setSpdEnabled(boolean spdEnabled) {
        this.spdEnabled = spdEnabled;
    }

    public static synchronized void resetCache() {
        uploaded = null;
    }

    /**
     * Hands the card list (each card's aid) to the card account service, unless it already has
     * this list.
     */
    public static void uploadCards(List<CardInfo> cards) {
        List<String> aids = new ArrayList<>();
        if (cards != null) {
            for (CardInfo card : cards) {
                aids.add(card.appId);
            }
        }
        synchronized (CardManager.class) {
            if (aids.equals(uploaded)) {
                return;
            }
        }
        AccountResult result = CardAccountService.uploadCards(getInstance().getUserId(), aids);
        if (result.isSuccess()) {
            synchronized (CardManager.class) {
                uploaded = aids;
            }
        }
    }
}
