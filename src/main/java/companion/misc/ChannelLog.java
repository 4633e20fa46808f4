package companion.misc;

/**
 * Logger3 under the name the channel and upload code uses.
 */
public class ChannelLog extends Logger3 {
}
