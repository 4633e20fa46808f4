package com.evrovan.map.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import companion.misc.GeoUtils;
import companion.misc.LatLng;
import companion.misc.LocationService2;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

/** The vendor location SDK (J11) and LocationService2 (J12) against the location server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String AP_BEIJING = "00:11:22:33:44:55";
    private static final String AP_TIANJIN = "00:11:22:33:44:66";

    private final LocationServerStandIn server = new LocationServerStandIn();
    private Application app;
    private ServiceController<SGLocService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Consts.serverUrl = server.start();
        Consts.cacheExpire = 0;
        Consts.adjustFlag = false;
        server.putWifi(AP_BEIJING, 39.9087, 116.3975, "北京市", "北京市", "东城区", "天安门广场");
        server.putWifi(AP_TIANJIN, 39.1256, 117.1902, "天津市", "天津市", "和平区", "滨江道");
        service = Robolectric.buildService(SGLocService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SGLocService.class),
                new ComponentName(app, SGLocService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    private void scan(String... bssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            results.add(ShadowScanResult.newInstance("ap", bssid, "[ESS]", -50, 2412));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        // past NetRunner's 500 ms scan cache and the result cache
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private SGLocation locate(byte strategy) throws InterruptedException {
        SGLocClient client = new SGLocClient(app);
        client.setCoordinate(Coord.GCJ02);
        client.setStrategy(strategy);
        SGLocation[] out = new SGLocation[1];
        client.requestLocation(false, new SGLocClient.LocListener() {
            @Override
            public void onLocation(SGLocation location) {
                out[0] = location;
            }

            @Override
            public void onError(SGLocation error) {
                out[0] = error;
            }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void netLocateGivesTheServersPositionAndCity() throws Exception {
        scan(AP_BEIJING, "aa:bb:cc:dd:ee:ff");
        SGLocation loc = locate(SGLocClient.STRATEGY_NET);
        assertFalse(loc.toString(), loc.hasError());
        assertEquals(SGLocation.TYPE_NET, loc.getType());
        assertEquals("北京市", loc.getCity());
        assertEquals("天安门广场", loc.getAddress());
        double[] gcj = Coord.GCJ02.fromWgs84(116.3975, 39.9087);
        assertEquals(gcj[1], loc.getLatitude(), 1e-6);
        assertEquals(gcj[0], loc.getLongitude(), 1e-6);
    }

    @Test
    public void unknownAccessPointsGiveAnError() throws Exception {
        scan("aa:bb:cc:dd:ee:ff");
        SGLocation loc = locate(SGLocClient.STRATEGY_NET);
        assertTrue(loc.hasError());
        assertEquals("ERROR_SERVER_FAIL", loc.getErrorMsg());
    }

    @Test
    public void gpsOnlyWithGpsOffRejectsAtOnce() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SGLocClient client = new SGLocClient(app);
        client.setStrategy(SGLocClient.STRATEGY_GPS);
        SGLocation[] out = new SGLocation[1];
        client.requestLocation(false, new SGLocClient.LocListener() {
            @Override
            public void onLocation(SGLocation location) {
                out[0] = location;
            }

            @Override
            public void onError(SGLocation error) {
                out[0] = error;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(out[0]);
        assertEquals("GPS_OFF", out[0].getErrorMsg());
    }

    @Test
    public void adjustReplacesAnImplausibleJumpWithThePreviousPosition() throws Exception {
        Consts.adjustFlag = true;
        scan(AP_BEIJING);
        SGLocation first = locate(SGLocClient.STRATEGY_NET);
        scan(AP_BEIJING);
        locate(SGLocClient.STRATEGY_NET);
        // 110 km in 0.6 s, after standing 0.6 s
        scan(AP_TIANJIN);
        SGLocation second = locate(SGLocClient.STRATEGY_NET);
        assertEquals(0, SGLocation.distance(first, second), 0.01);
        assertEquals("北京市", second.getCity());
    }

    @Test
    public void adjustAlsoReplacesAJumpOfSecondsNotOnlyOfMilliseconds() throws Exception {
        Consts.adjustFlag = true;
        scan(AP_BEIJING);
        SGLocation first = locate(SGLocClient.STRATEGY_NET);
        scan(AP_BEIJING);
        locate(SGLocClient.STRATEGY_NET);
        // 110 km in about 5 s is far past any ground speed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        scan(AP_TIANJIN);
        SGLocation second = locate(SGLocClient.STRATEGY_NET);
        assertEquals(0, SGLocation.distance(first, second), 0.01);
    }

    @Test
    public void phoneLocationGivesAddressAndRawLocationToListeners() throws Exception {
        List<LocationService2.LocationValue> heard = new ArrayList<>();
        LocationService2.getInstance().init(app);
        LocationService2.getInstance().addListener(heard::add);
        scan(AP_BEIJING);
        LocationService2.getInstance().requestLocation();
        await(() -> !heard.isEmpty());
        LocationService2.LocationValue value = LocationService2.getInstance().getLocation();
        assertSame(heard.get(0), value);
        assertEquals("天安门广场", value.getAddress());
        double[] gcj = Coord.GCJ02.fromWgs84(116.3975, 39.9087);
        assertEquals(gcj[1], value.getRawLocation().getLatitude(), 1e-6);

        // unknown access points: the fix stays
        scan("aa:bb:cc:dd:ee:ff");
        LocationService2.getInstance().requestLocation();
        await(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("LocationService2").size() > 0);
        assertSame(value, LocationService2.getInstance().getLocation());
        assertEquals(1, heard.size());
    }

    @Test
    public void aPointWithoutTextIsMadeWithoutThrowing() {
        LatLng point = LatLng.of(null, "x");
        assertEquals(0, point.getLat() + point.getLng(), 0);
        assertNotNull(GeoUtils.gcj02ToWgs84(point));
    }
}
