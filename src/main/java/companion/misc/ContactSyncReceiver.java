/*
 * Routes incoming watch messages by path to contact syncs. The full-sync path starts one combined
 * sync, while the increment path starts separate contact and call syncs tagged "sync_request"; any
 * other path is ignored.
 */
package companion.misc;

import com.torsazo.companion.contacts.ContactUpdateService;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

public class ContactSyncReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String code = messageContext.getMessageEvent().getPath();
        if ("/contact_feature/action_sync".equals(code)) {
            ContactUpdateService.startSync(messageContext.getContext());
        } else if ("/contact_feature/action_sync_increment".equals(code)) {
            ContactUpdateService.startContactsSync(messageContext.getContext(), "sync_request");
            ContactUpdateService.startCallsSync(messageContext.getContext(), "sync_request");
        }
    }
}
