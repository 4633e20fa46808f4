package companion.misc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the speech SDK's options into SystemOptions.OPTIONS: the language the models are chosen
 * by, then the options saved in the SDK's preferences file, which take precedence.
 */
public class SettingsManager {
    public static final String PREFS_NAME = "speech_sdk_settings";

    private final Context context;

    public SettingsManager(Context context) {
        this.context = context;
    }

    public void init() {
        Map<String, String> options = new HashMap<String, String>();
        options.put("language", SpeechConfig.currentLanguage());
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            options.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        SystemOptions.OPTIONS.keySet().retainAll(options.keySet());
        SystemOptions.OPTIONS.putAll(options);
    }
}
