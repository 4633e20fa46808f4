package companion.misc;

import android.text.TextUtils;

import com.unionpay.tsmservice.data.UniteAppDetail;

/**
 * One bank card in the watch's secure element, as the UnionPay TSM service lists it. Cards sort
 * with the default first, then by name.
 */
public class CardInfo implements Comparable<CardInfo> {
    public String appId;
    public String appName;
    public String mpanId;
    public String cardType;
    public String status;
    public String mpan;
    public String iconUrl;
    public String callCenterNumber;
    public String providerName;
    public String span;
    public boolean isDefault;

    /**
     * The card of one app in the TSM service's app list.
     */
    public static CardInfo from(UniteAppDetail uniteApp) {
        CardInfo cardInfo = new CardInfo();
        cardInfo.appId = uniteApp.getAppID();
        cardInfo.appName = uniteApp.getAppName();
        cardInfo.mpanId = uniteApp.getMPanId();
        cardInfo.cardType = uniteApp.getCardType();
        cardInfo.status = uniteApp.getStatus().getStatus();
        cardInfo.mpan = uniteApp.getMPan();
        cardInfo.iconUrl = uniteApp.getAppIcon();
        cardInfo.callCenterNumber = uniteApp.getCallCenterNumber();
        cardInfo.providerName = uniteApp.getAppProviderName();
        cardInfo.span = uniteApp.getSPan();
        return cardInfo;
    }

    /**
     * The card's name with the last four digits of its number, as "Bank (1234)".
     */
    public String getDisplayName() {
        String name = TextUtils.isEmpty(appName) ? providerName : appName;
        if (mpan == null || mpan.length() < 4) {
            return name;
        }
        return name + " (" + mpan.substring(mpan.length() - 4) + ")";
    }

    @Override
    public int compareTo(CardInfo other) {
        if (isDefault != other.isDefault) {
            return isDefault ? -1 : 1;
        }
        String name = getDisplayName() == null ? "" : getDisplayName();
        String otherName = other.getDisplayName() == null ? "" : other.getDisplayName();
        return name.compareTo(otherName);
    }
}
