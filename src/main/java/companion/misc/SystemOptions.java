package companion.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The speech SDK's options, loaded by SettingsManager. The offline grammar is recompiled when their
 * names change (SpeechService.updateVocabulary).
 */
public class SystemOptions {
    public static final Map<String, String> OPTIONS = new ConcurrentHashMap<String, String>();
}
