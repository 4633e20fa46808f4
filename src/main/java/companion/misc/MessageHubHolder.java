/*
 * Creates one MessageHubImpl on the first call and returns that same instance after that; the
 * method is synchronized, so concurrent first calls still create only one.
 */
package companion.misc;

import com.torsazo.mqtt.messagehub.IMessageHub;

public class MessageHubHolder {

    private static IMessageHub messageHub;

    public static synchronized IMessageHub getMessageHub() {
        if (messageHub == null) {
            messageHub = new MessageHubImpl();
        }
        return messageHub;
    }

}
