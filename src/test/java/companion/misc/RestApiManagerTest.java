package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.FileUploadRequestBean;
import com.torsazo.companion.account.network.api.FileUploadResponseBean;
import com.torsazo.companion.account.network.api.GetAccountInfoRequestBean;
import com.torsazo.companion.account.network.api.LoginResponseBean;
import com.torsazo.companion.account.network.api.LogoutRequestBean;
import com.torsazo.companion.account.network.api.RequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RestApiManagerTest {

    private final AccountServiceStandIn service = new AccountServiceStandIn();
    private Activity activity;

    /**
     * A GET whose path has no query of its own.
     */
    public static class PingBean extends RequestBean<ResponseBean> {
        @Override
        public int method() {
            return 0;
        }

        @Override
        public String restMethod() {
            return "ping";
        }
    }

    @Before
    public void setUp() throws Exception {
        AppSettings.setDebugEnabled(false);
        service.start();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        service.stop();
        AppSettings.setDebugEnabled(false);
    }

    /**
     * Sends through RestApiManager and waits for the callback: {reply or error, flag}.
     */
    private <T> Object[] send(RequestBean<T> bean) throws InterruptedException {
        final Object[] out = new Object[2];
        RestApiManager.sendRequest(activity, bean, new ApiRequest.ApiCallback<T>() {
            @Override
            public void onResponse(T response, boolean isFinal) {
                out[0] = response;
                out[1] = isFinal;
            }

            @Override
            public void onError(VolleyError error, boolean isFinal) {
                out[0] = error;
                out[1] = isFinal;
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (out[1] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out;
    }

    @Test
    public void accountInfoComesBackAndIsStored() throws Exception {
        service.addAccount("13800000000", "hash");
        String session = service.openSession("13800000000");
        GetAccountInfoRequestBean bean = new GetAccountInfoRequestBean();
        bean.setSessionId(session);
        bean.setPhoneId("p1");
        bean.setWatchId("w1");
        List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> changed.add(key);
        AccountManager.getInstance(activity).registerListener(listener);

        Object[] out = send(bean);

        assertEquals(Boolean.TRUE, out[1]);
        assertEquals("/info/get?sessionId=" + session + "&app=companion&phoneId=p1&watchId=w1"
                + "&appkey=com.torsazo.android", service.lastRequest().uri);
        LoginResponseBean reply = (LoginResponseBean) out[0];
        AccountUtils.saveAccountInfo(activity, AccountInfo.parseFrom(reply.getResult()));
        AccountManager store = AccountManager.getInstance(activity);
        assertEquals("1", store.getAccountId());
        assertEquals("token-" + session, store.getToken());
        assertEquals("wwid1", store.getWwid());
        assertTrue(changed.contains("key_nick_name"));
    }

    @Test
    public void getWithoutQueryTakesTheDebugKeyAfterQuestionMark() throws Exception {
        AppSettings.setDebugEnabled(true);
        send(new PingBean());
        assertEquals("/ping?appkey=com.torsazo.android.i18n", service.lastRequest().uri);
    }

    @Test
    public void testModeSendsToTheTestHost() throws Exception {
        AppSettings.setTestMode(activity, true);
        service.addAccount("ann@example.com", "hash");
        LogoutRequestBean bean = new LogoutRequestBean();
        bean.setSessionId(service.openSession("ann@example.com"));

        Object[] out = send(bean);

        assertTrue(((ResponseBean) out[0]).isSuccess());
        assertEquals(AccountServiceStandIn.TEST_HOST, service.lastRequest().host);
    }

    @Test
    public void uploadReachesTheServiceWhole() throws Exception {
        File file = File.createTempFile("head", ".png");
        Files.write(file.toPath(), new byte[]{9, 8, 7});
        FileUploadRequestBean bean = new FileUploadRequestBean();
        bean.file = file;

        FileUploadResponseBean reply = (FileUploadResponseBean) send(bean)[0];

        assertArrayEquals(new byte[]{9, 8, 7}, service.uploaded(reply.url));
    }

    @Test
    public void offlineErrsAtOnceAndReturnsNull() {
        Context context = activity.getApplicationContext();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final Object[] out = new Object[2];
        Object request = RestApiManager.sendRequest(activity, new LogoutRequestBean(),
                new ApiRequest.ApiCallback<ResponseBean>() {
                    @Override
                    public void onResponse(ResponseBean response, boolean isFinal) {
                    }

                    @Override
                    public void onError(VolleyError error, boolean isFinal) {
                        out[0] = error.getMessage();
                        out[1] = isFinal;
                    }
                });
        assertNull(request);
        assertEquals(context.getString(R.string.tips_network_unavailable), out[0]);
        assertEquals(Boolean.TRUE, out[1]);
    }
}
