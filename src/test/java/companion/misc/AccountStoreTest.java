package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.LoginResponseBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    private static final String REPLY = "{\"status\":\"success\",\"result\":{\"account_id\":\"7\","
            + "\"token\":\"tk\",\"session_id\":\"s1\",\"wwid\":\"w7\",\"phone\":\"13800000000\","
            + "\"nick_name\":\"Ann\",\"sex\":5}}";

    @Test
    public void savedAccountIsAnsweredAndNickNameReachesListener() {
        Context context = RuntimeEnvironment.getApplication();
        LoginResponseBean reply = JSON.parseObject(REPLY, LoginResponseBean.class);
        List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
        AccountManager.getInstance(context).registerListener(listener);

        AccountUtils.saveAccountInfo(context, AccountInfo.parseFrom(reply.getResult()));

        AccountManager store = AccountManager.get(context);
        assertEquals("7", store.getAccountId());
        assertEquals("tk", store.getToken());
        assertEquals("w7", store.getWwid());
        assertEquals("s1", AccountManager.getSession(context).getSessionId());
        assertTrue(changed.contains("key_nick_name"));
        // An unknown sex is stored as FEMALE, a valid Sex ordinal.
        assertEquals(0, store.getAccountInfo().getSex());
        assertEquals("Ann", AccountUtils.getDisplayName(store.getAccountInfo()));
    }

    @Test
    public void localClearKeepsTheLastAccountAndFullClearDropsIt() {
        Context context = RuntimeEnvironment.getApplication();
        AccountInfo info = new AccountInfo();
        info.setAccountId("9");
        info.setEmail("ann@example.com");
        AccountUtils.saveAccountInfo(context, info);

        AccountUtils.clearLocalAccount(context);
        assertNull(AccountManager.getInstance(context).getAccountId());
        assertEquals("ann@example.com", UserSession.getInstance(context).getLastAccount());

        AccountUtils.clearAccount(context);
        assertNull(UserSession.getInstance(context).getLastAccount());
    }

    @Test
    public void formChecks() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AccountUtils.isValidAccount("13800000000"));
        assertTrue(AccountUtils.isValidAccount("ann@example.com"));
        assertTrue(!AccountUtils.isValidAccount("12345"));
        assertNull(AccountUtils.checkPassword(context, "abc123!"));
        assertEquals(context.getString(com.torsazo.companion.R.string.tips_password_length),
                AccountUtils.checkPassword(context, "abc"));
        assertEquals(context.getString(com.torsazo.companion.R.string.tips_password_invalid),
                AccountUtils.checkPassword(context, "abc 123"));
        assertNull(AccountUtils.extractCaptcha("Call 4008001234 for help"));
    }
}
