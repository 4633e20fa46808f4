package companion.misc;

/**
 * DeviceIdUtil (through DeviceIdProvider) under the name some callers use.
 */
public class DeviceIdHelper extends DeviceIdProvider {
}
