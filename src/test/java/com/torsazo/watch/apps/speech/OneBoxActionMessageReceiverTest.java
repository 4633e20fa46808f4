package com.torsazo.watch.apps.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.thirdmap.ThirdPartyMapChooseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The watch's onebox actions, dispatched as DataLayerListenerService hands them on. */
@RunWith(RobolectricTestRunner.class)
public class OneBoxActionMessageReceiverTest {
    private static final String AMAP = "com.autonavi.minimap";
    private static final String GOOGLE = "com.google.android.apps.maps";
    private static final String ROUTE = "{\"startPoint\":\"39.9087,116.3975\",\"startAddress\":\"Home\","
            + "\"endPoint\":\"39.1256,117.1902\",\"endAddress\":\"Office\",\"mode\":\"步行\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        shadowApp = shadowOf(app);
        // As CompanionApplication.registerWearMessageReceiver registers it.
        MessageDispatcher.registerReceiver("/action/onebox", new OneBoxActionMessageReceiver());
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/action/onebox");
    }

    private void dispatch(String path, String body) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node", path,
                body.getBytes(StandardCharsets.UTF_8)), app);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void navigationStartsTheRouteOfTheOneInstalledMap() {
        install(AMAP);
        dispatch("/action/onebox/navigation", ROUTE);
        Intent route = shadowApp.getNextStartedActivity();
        assertEquals(AMAP, route.getPackage());
        String uri = route.getDataString();
        assertTrue(uri, uri.startsWith("androidamap://route?"));
        assertTrue(uri, uri.contains("&sname=Home&") && uri.contains("&dname=Office&") && uri.endsWith("&t=4&showType=1"));
    }

    @Test
    public void baiduRouteGoesToTheDestinationPointWithTheNamesEncoded() {
        install("com.baidu.BaiduMap");
        dispatch("/action/onebox/navigation", "{\"startPoint\":\"39.9087,116.3975\",\"startAddress\":\"Home & Garden\","
                + "\"endPoint\":\"39.1256,117.1902\",\"endAddress\":\"Office #2\",\"mode\":\"驾车\"}");
        Intent route = shadowApp.getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        Uri uri = route.getData();
        assertEquals("latlng:39.9087,116.3975|name:Home & Garden", uri.getQueryParameter("origin"));
        assertEquals("latlng:39.1256,117.1902|name:Office #2", uri.getQueryParameter("destination"));
        assertEquals("driving", uri.getQueryParameter("mode"));
    }

    @Test
    public void navigationWithoutAStartPointStillStartsTheRoute() {
        install(GOOGLE);
        dispatch("/action/onebox/navigation", "{\"endPoint\":\"39.1256,117.1902\",\"endAddress\":\"Office\"}");
        Intent route = shadowApp.getNextStartedActivity();
        assertEquals(GOOGLE, route.getComponent().getPackageName());
        assertEquals("http://ditu.google.cn/maps?f=d&source=s_d&saddr=&daddr=Office&dirflg=d&hl=zh",
                route.getDataString());
    }

    @Test
    public void navigationWithNoMapAppSaysSo() {
        dispatch("/action/onebox/navigation", ROUTE);
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals(app.getString(R.string.no_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalMapsStartTheSavedDefaultWithoutTheChooser() {
        install(AMAP);
        install(GOOGLE);
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("defaultPOIMap", GOOGLE).commit();
        dispatch("/action/onebox/navigation", ROUTE);
        assertEquals(GOOGLE, shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void severalMapsWithoutADefaultOpenTheChooserWhoseTapStartsThePickedMap() {
        install(AMAP);
        install(GOOGLE);
        dispatch("/action/onebox/navigation", ROUTE);
        Intent chooser = shadowApp.getNextStartedActivity();
        assertEquals(ThirdPartyMapChooseActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals("39.9087", chooser.getStringExtra("lat"));
        assertEquals("117.1902", chooser.getStringExtra("endLng"));

        ThirdPartyMapChooseActivity activity = Robolectric.buildActivity(ThirdPartyMapChooseActivity.class, chooser)
                .setup().get();
        ListView list = activity.findViewById(R.id.map_list);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);

        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(GOOGLE, route.getComponent().getPackageName());
        assertEquals("http://ditu.google.cn/maps?f=d&source=s_d&saddr=Home&daddr=Office&dirflg=w&hl=zh",
                route.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(GOOGLE, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("defaultPOIMap", null));
    }

    @Test
    public void phoneCallsTheNumber() {
        dispatch("/action/onebox/phone", "\"10086\"");
        Intent call = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void anEmptyPhoneBodyStartsNoCall() {
        dispatch("/action/onebox/phone", "\"\"");
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void openOnPhoneOpensTheBrowserWithTheUrl() {
        dispatch("/action/onebox/open_on_phone", "\"https://example.org/a\"");
        Intent browser = shadowApp.getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/a", browser.getStringExtra("url"));
    }

    @Test
    public void openOnPhoneWaitsForTheLockedPhoneToBeUnlocked() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        dispatch("/action/onebox/open_on_phone", "\"https://example.org/a\"");
        assertNull(shadowApp.getNextStartedActivity());

        shadowOf(keyguard).setKeyguardLocked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://example.org/a", shadowApp.getNextStartedActivity().getStringExtra("url"));
    }
}
