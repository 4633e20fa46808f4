package companion.misc;

/**
 * Where the audio of a recognition comes from (RecognizerParams.audioSource).
 */
public interface AudioSource {
}
