package companion.misc;

import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.wifi.WifiPasswordInputDialog;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import java.nio.charset.StandardCharsets;

/**
 * The watch's Wi-Fi requests ("/wifi"). "/wifi/request_password", whose payload is a
 * WifiPasswordRequest as UTF-8 JSON ({"ssid"}), opens WifiPasswordInputDialog for that network;
 * "/wifi/withdraw_password" closes an open prompt. The answers go back on "/wifi/get_password".
 */
public class WifiMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "WifiMessageReceiver";
    public static final String ACTION_REQUEST_PASSWORD = "request_password";
    public static final String ACTION_WITHDRAW_PASSWORD = "withdraw_password";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String action = messageContext.getAction();
        LogManager2.logMessage(TAG, "action=" + action);
        boolean showing;
        if (ACTION_REQUEST_PASSWORD.equals(action)) {
            showing = true;
        } else if (ACTION_WITHDRAW_PASSWORD.equals(action)) {
            showing = false;
        } else {
            return;
        }
        Context context = messageContext.getContext();
        Intent intent = new Intent(context, WifiPasswordInputDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("showing", showing);
        if (showing) {
            byte[] data = messageContext.getMessageEvent().getData();
            intent.putExtra("request", data == null ? "{}" : new String(data, StandardCharsets.UTF_8));
        }
        context.startActivity(intent);
    }
}
