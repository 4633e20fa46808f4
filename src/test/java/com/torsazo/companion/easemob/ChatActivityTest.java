package com.torsazo.companion.easemob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.torsazo.companion.account.network.api.AccountInfo;

import java.util.concurrent.Callable;

import companion.misc.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testing.MainLooperWaits;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** Started the way ChatActivity.startChat starts it, from some screen. */
    private static ActivityController<ChatActivity> startChat() {
        Activity from = Robolectric.setupActivity(Activity.class);
        ChatActivity.startChat(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static boolean chatShown(final ChatActivity chat) {
        return MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatActivity.getChatFragment(chat).isAdded();
            }
        });
    }

    @Test
    public void aSignedInUserChatsWithSupportAsItsAccountAndLeavingLogsOut() {
        AccountInfo account = new AccountInfo();
        account.setAccountId("acc-chat-7");
        AccountUtils.saveAccountInfo(RuntimeEnvironment.getApplication(), account);

        ActivityController<ChatActivity> controller = startChat();
        ChatActivity chat = controller.get();

        assertTrue(chatShown(chat));
        assertEquals("acc-chat-7", EMChatManager.getInstance().getCurrentUser());
        assertEquals("acc-chat-7", ChatActivity.getPrefs(chat).getString("key_user_name", null));
        assertFalse(ChatActivity.getProgressDialog(chat).isShowing());
        assertEquals("support_agent", ((TextView) ChatActivity.getChatFragment(chat).getView()).getText().toString());

        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        controller.pause().stop().destroy();
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void withNoAccountAndNoSavedNameTheDeviceNameSignsIn() {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.DEVICE_NAME, "Pat's phone");

        ChatActivity chat = startChat().get();

        assertTrue(chatShown(chat));
        assertEquals("Pat's phone", EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void aFailedSignInClosesTheDialogAndTheScreen() throws Exception {
        AccountInfo account = new AccountInfo();
        account.setAccountId("acc-taken");
        AccountUtils.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
        // The name is registered already, under another password.
        EMChatManager.getInstance().createAccountOnServer("acc-taken", "another password");

        final ChatActivity chat = startChat().get();

        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.isFinishing();
            }
        }));
        assertFalse(ChatActivity.getProgressDialog(chat).isShowing());
        assertFalse(ChatActivity.getChatFragment(chat).isAdded());
    }
}
