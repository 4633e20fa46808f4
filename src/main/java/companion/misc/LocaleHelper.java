package companion.misc;

import java.util.Locale;

public class LocaleHelper {

    /**
     * The phone's locale as an Accept-Language value, e.g. "zh-CN" or "en-US".
     */
    public static String getAcceptLanguage() {
        return Locale.getDefault().toLanguageTag();
    }
}
