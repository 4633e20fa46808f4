package companion.misc;

import com.torsazo.speech.SpeechService;

import java.io.File;
import java.util.Locale;

/**
 * The speech SDK's settings: app key, hotword model, language, and which recognizer model the
 * build and locale call for (the overseas flag makes it global; otherwise the locale decides).
 */
public class SpeechConfig {
    public static final String DEFAULT_LOCALE = "zh-CN";

    private static volatile String appKey;
    private static volatile String hotwordPath;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setHotwordPath(String path) {
        hotwordPath = path;
    }

    /**
     * The name of the hotword model file in use, or null before one is set.
     */
    public static String getHotwordModel() {
        return hotwordPath == null ? null : new File(hotwordPath).getName();
    }

    /**
     * "zh" for a Chinese locale, otherwise "en": the two languages the SDK has models for.
     */
    public static String currentLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en";
    }

    public static String hotwordPrefix(String lang) {
        return "zh".equals(lang) ? "nihao_torsazo" : "hey_torsazo";
    }

    public static String hotwordSuffix(String lang) {
        return "zh".equals(lang) ? "zh" : "en";
    }

    public static boolean isGlobal() {
        return ApplicationUtil.isOverseas(SpeechService.getAppContext());
    }

    /**
     * A China build under a language other than Chinese.
     */
    public static boolean isAuto() {
        return !isGlobal() && !"zh".equals(currentLanguage());
    }

    public static boolean isHome() {
        return !isGlobal() && Locale.CHINA.getLanguage().equals(Locale.getDefault().getLanguage())
                && Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry());
    }

    /**
     * Chinese in Taiwan, Hong Kong or Macau.
     */
    public static boolean isHomeRegion() {
        String country = Locale.getDefault().getCountry();
        return !isGlobal() && "zh".equals(currentLanguage())
                && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country));
    }
}
