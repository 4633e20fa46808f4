package companion.misc;

import java.util.Locale;

/**
 * Answers about the watch model string the watch reports; case and spaces do not count, as in
 * TicwatchModels.
 */
public class DeviceModelUtils {

    /**
     * A watch of the aimoke line: its model names "aimoke".
     */
    public static boolean isAimokeModel(String model) {
        return model != null && model.replace(" ", "").toLowerCase(Locale.US).contains("aimoke");
    }
}
