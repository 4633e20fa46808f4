package companion.misc;

/**
 * The ringer as it was before the watch silenced a ringing call; PhoneStateIntentService puts it
 * back when the call ends, if restoreRequired.
 */
public class RingerState {
    public static boolean restoreRequired;
    public static int savedRingerMode;
    public static int savedVolume;
}
