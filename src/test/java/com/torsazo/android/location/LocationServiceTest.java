package com.torsazo.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.location.internal.LocationRequestInternal;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.ticwear.locationservice.FusedLocationServiceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import companion.misc.BrokerCallback;
import companion.misc.DataItem2;
import companion.misc.DataItemService;
import companion.misc.DataTransport;
import companion.misc.LocationCallback;
import companion.misc.LocationListener2;
import companion.misc.LocationServiceApi;
import companion.misc.LocationServiceStub;
import companion.misc.LocationServices;
import companion.misc.MessageProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The location service (J9) and the location API call (J10), fed by the fused-location stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private Application app;
    private LocationManager locationManager;
    private ServiceController<FusedLocationServiceStandIn> provider;
    private ServiceController<LocationService> service;
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final LocationCallback callback = new LocationCallback.LocationCallbackStub() {
        @Override
        public void onStatusChanged(Status status) {
            statuses.add(status.getStatusCode());
        }
    };

    static class Listener extends LocationListener2.LocationListenerStub {
        final List<Location> fixes = new CopyOnWriteArrayList<>();

        @Override
        public void onLocationChanged(Location location) {
            fixes.add(location);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        provider = Robolectric.buildService(FusedLocationServiceStandIn.class).create();
        Intent fused = new Intent(FusedLocationServiceStandIn.ACTION).setPackage(FusedLocationServiceStandIn.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(fused,
                new ComponentName(FusedLocationServiceStandIn.PACKAGE, FusedLocationServiceStandIn.class.getName()),
                provider.get().onBind(fused));
        service = Robolectric.buildService(LocationService.class).create();
        Intent bind = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LocationService.class), service.get().onBind(bind));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        service.destroy();
        provider.destroy();
    }

    /** Asks LocationService's broker for the stub of a package, as LocationApiClient does. */
    private int broker(String packageName, IBinder[] stub) throws Exception {
        final int[] code = {-1};
        MmsServiceBroker.asInterface(service.get().onBind(new Intent(app, LocationService.class)))
                .brokerLocationService(new BrokerCallback.Stub() {
                    @Override
                    public void onResult(int result, IBinder binder, Bundle extras) {
                        code[0] = result;
                        stub[0] = binder;
                    }
                }, 1, packageName);
        return code[0];
    }

    private LocationServiceApi stub() throws Exception {
        IBinder[] stub = new IBinder[1];
        assertEquals(0, broker(app.getPackageName(), stub));
        return LocationServiceApi.Stub.asInterface(stub[0]);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void awaitFix(List<Location> fixes, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (fixes.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, fixes.size());
    }

    private static void assertNear(double lat, double lng, Location location) {
        float[] metres = new float[1];
        Location.distanceBetween(lat, lng, location.getLatitude(), location.getLongitude(), metres);
        assertTrue("off by " + metres[0] + " m", metres[0] < 1);
    }

    @Test
    public void providerFixReachesListenerAndIntentUntilRemovedAndIsTheLastLocation() throws Exception {
        LocationServiceApi stub = stub();
        Listener listener = new Listener();
        Listener staying = new Listener();
        PendingIntent intent = PendingIntent.getBroadcast(app, 0,
                new Intent("com.example.LOCATION").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE);
        stub.requestListenerUpdates(callback, new LocationRequestInternal(100, 0), listener);
        stub.requestListenerUpdates(callback, new LocationRequestInternal(100, 0), staying);
        stub.requestIntentUpdates(callback, new LocationRequestInternal(102, 0), intent);
        assertEquals(List.of(0, 0, 0), statuses);
        // The provider has no fix yet: it answers the requests with an error, which reaches no one.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(locationManager).simulateLocation(fix(39.9087, 116.3975));
        awaitFix(listener.fixes, 1);
        assertNear(39.9087, 116.3975, listener.fixes.get(0));
        awaitFix(staying.fixes, 1);
        // The intents go out after the listeners, on the same notifier thread.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertNear(39.9087, 116.3975, sent.getParcelableExtra("com.google.android.location.LOCATION"));

        // J10: the API call as the log report service makes it, on a client built as TorsazoClient builds it.
        TorsazoApiClient client = new TorsazoApiClient.Builder(app).addApi(LocationServices.api).build();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
        assertNear(39.9087, 116.3975, LocationServices.locationFetcher.getLocation(client));
        client.disconnect();

        stub.removeLocationListener(callback, listener);
        stub.removeIntentUpdates(callback, intent);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(fix(31.2304, 121.4737));
        awaitFix(staying.fixes, 2);
        Thread.sleep(100);
        assertEquals(1, listener.fixes.size());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertNear(31.2304, 121.4737, stub.getLastLocation());
    }

    @Test
    public void highAccuracyWithoutFineLocationIsRefused() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            stub().requestListenerUpdates(callback, new LocationRequestInternal(100, 1000), new Listener());
            fail();
        } catch (SecurityException expected) {
        }
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void packageOfAnotherUidGetsNoStub() throws Exception {
        IBinder[] stub = new IBinder[1];
        assertEquals(8, broker("com.example.other", stub));
        assertNull(stub[0]);
    }

    @Test
    public void sameListenerTwiceAnswers4001() throws Exception {
        LocationServiceApi stub = stub();
        Listener listener = new Listener();
        stub.requestListenerUpdates(callback, new LocationRequestInternal(102, 1000), listener);
        stub.requestListenerUpdates(callback, new LocationRequestInternal(102, 1000), listener);
        assertEquals(List.of(0, 4001), statuses);
    }

    private static Address address(double lat, double lng) {
        Address address = new Address(Locale.CHINA);
        address.setCountryName("China");
        address.setAdminArea("Beijing");
        address.setLocality("Beijing");
        address.setSubLocality("Dongcheng");
        address.setThoroughfare("Chang'an Avenue");
        address.setSubThoroughfare("1");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    private static List<String> locationItems() {
        List<String> items = new ArrayList<>();
        for (DataItem2 item : DataItemService.getInstance().listDataItems()) {
            if ("/mms/location/set".equals(Uri.parse(item.content.getPath()).getPath())) {
                items.add(new String(item.content.getData()));
            }
        }
        return items;
    }

    @Test
    public void reportedAddressGoesToTheWatchAfterAMoveOfMoreThan200m() throws Exception {
        ServiceController<WearableService> wearable = Robolectric.buildService(WearableService.class).create();
        try {
            LocationServiceApi stub = stub();
            stub.reportAddress(callback, address(39.9087, 116.3975));
            // About 40 m further: saved, but not sent again.
            stub.reportAddress(callback, address(39.9090, 116.3978));
            assertEquals(List.of(0, 0), statuses);
            assertEquals(List.of("China,Beijing,Beijing,Dongcheng,Chang'an Avenue,1,39.9087,116.3975"), locationItems());
            assertEquals(39.9090, LocationServiceStub.loadLastInfo(app).getLatitude(), 1e-9);
        } finally {
            wearable.destroy();
        }
    }

    @Test
    public void addressFromAPackageOutsideTheWhitelistIsIgnored() throws Exception {
        ServiceController<WearableService> wearable = Robolectric.buildService(WearableService.class).create();
        try {
            String maps = "com.example.maps";
            PackageInfo info = new PackageInfo();
            info.packageName = maps;
            info.signatures = new Signature[] {new Signature(new byte[] {4, 5, 6})};
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), maps);
            IBinder[] binder = new IBinder[1];
            assertEquals(0, broker(maps, binder));
            double before = LocationServiceStub.loadLastInfo(app).getLatitude();
            LocationServiceApi.Stub.asInterface(binder[0]).reportAddress(callback, address(22.5431, 114.0579));
            assertTrue(statuses.isEmpty());
            assertTrue(locationItems().isEmpty());
            assertEquals(before, LocationServiceStub.loadLastInfo(app).getLatitude(), 0);
        } finally {
            wearable.destroy();
        }
    }

    @Test
    public void addressItemFromTheWatchBecomesTheLastLocation() {
        ServiceController<WearableService> wearable = Robolectric.buildService(WearableService.class).create();
        try {
            // The watch's item as MessageReader hands it to the data transport.
            MessageProto.Command command = new MessageProto.Command().setType(7);
            command.dataItem = new MessageProto.DataItemProto().setPackageName(app.getPackageName())
                    .setSignature("c0ffee").setPath("/mms/location/set").setSeqId(5).setNodeId("watch-node")
                    .setData("China,Shanghai,Shanghai,Huangpu,Nanjing Road,100,31.2304,121.4737".getBytes());
            DataTransport.getInstance().onPacket(command);
            FusedLocationInfo info = LocationServiceStub.loadLastInfo(app);
            assertEquals(31.2304, info.getLatitude(), 1e-9);
            assertEquals(121.4737, info.getLongitude(), 1e-9);
            assertEquals("Shanghai", info.getCity());
        } finally {
            wearable.destroy();
        }
    }
}
