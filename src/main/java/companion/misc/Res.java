package companion.misc;

/**
 * The speech SDK's model archives, each an asset named after its type (hotword.zip ...), which
 * ModelExtractor unpacks into the work folder.
 */
public class Res {
    public enum ModelType {
        hotword, model, model_auto, model_global, model_home, vadconfig
    }
}
