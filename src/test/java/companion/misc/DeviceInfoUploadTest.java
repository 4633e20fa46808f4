package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.internal.PushConfig;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import companion.misc.DeviceInfoProto.UploadRequest;
import companion.misc.DeviceInfoProto.VersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.DeviceInfoCollectorStandIn;

/** Device-info upload (job 16), started as the push service's configuration starts it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUploadTest {
    private Application app;
    private ServiceController<WearableService> wearable;
    private DeviceInfoCollectorStandIn collector;
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        wearable = Robolectric.buildService(WearableService.class).create();
        collector = new DeviceInfoCollectorStandIn().start();
        FusedLocationInfo place = new FusedLocationInfo();
        place.setLatitude(39.9087);
        place.setLongitude(116.3975);
        place.setCountry("China");
        place.setCity("Beijing");
        place.setAddress("Chang'an Avenue 1");
        LocationServiceStub.saveLocation(place, app);
    }

    @After
    public void tearDown() {
        DeviceInfoUploader.getInstance().stop();
        collector.stop();
        wearable.destroy();
    }

    /** PushServiceStub.setConfig for the phone, as PushApiImpl.configure reaches it. */
    private void configure() throws Exception {
        new PushServiceStub(app, app.getPackageName()).setConfig(new PushCallback.PushCallbackStub() {
            @Override
            public void onResult(Status status) {
                statuses.add(status.getStatusCode());
            }
        }, new PushConfig(PushApi.DeviceType.PHONE_ANDROID));
        assertEquals(List.of(0), statuses);
    }

    /** Waits for the uploader's count-th log line starting with prefix. */
    private static void awaitLog(String prefix, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        int seen = 0;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            seen = 0;
            for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("DeviceInfoUploader"))) {
                if (item.msg.startsWith(prefix)) {
                    seen++;
                }
            }
            if (seen >= count) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals(prefix, count, seen);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("device_info", Context.MODE_PRIVATE);
    }

    private static VersionInfo phoneVersionItem() throws Exception {
        for (DataItem2 item : DataItemService.getInstance().listDataItems()) {
            if ("/mms/push/set_phone_version_info".equals(Uri.parse(item.content.getPath()).getPath())) {
                return VersionInfo.parseFrom(item.content.getData());
            }
        }
        return null;
    }

    @Test
    public void configuredPushServicePublishesThePhoneAndUploadsOnlyOnChange() throws Exception {
        configure();
        awaitLog("upload end, success", 1);
        VersionInfo published = phoneVersionItem();
        assertEquals(Build.MODEL, published.phoneModel);
        assertEquals("Android", published.phoneOs);

        assertEquals(1, collector.received().size());
        UploadRequest request = collector.device(DeviceIdHelper.getDeviceId(app));
        assertEquals(0, request.deviceType);
        assertEquals(Build.MODEL, request.versionInfo.phoneModel);
        assertEquals("Android", request.versionInfo.phoneOs);
        assertEquals("Beijing", request.locationInfo.city);
        GeoPoint map = GeoUtil.convertGCJToBaidu(new GeoPoint(39.9087, 116.3975));
        assertEquals(map.getLat(), request.locationInfo.latitude, 1e-9);
        assertNotEquals(39.9087, request.locationInfo.latitude, 1e-4);
        assertFalse(prefs().getBoolean("basic_info_changed", true));

        // The next pass, ten minutes later: nothing changed, nothing posted.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        awaitLog("upload end, needUpload: false", 1);
        assertEquals(1, collector.received().size());
    }

    @Test
    public void refusedUploadKeepsTheOldBaselineAndRetriesAfterFiveMinutes() throws Exception {
        collector.answer(3);
        configure();
        awaitLog("upload end, failed, result:", 1);
        assertEquals(1, collector.received().size());
        assertFalse(prefs().contains("basic_info_changed"));
        assertFalse(prefs().contains("latitude"));

        collector.answer(0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        awaitLog("upload end, success", 1);
        assertEquals(2, collector.received().size());
        assertTrue(prefs().contains("latitude"));
    }

    @Test
    public void watchVersionItemIsStoredAndGoesIntoTheNextUpload() throws Exception {
        configure();
        awaitLog("upload end, success", 1);
        VersionInfo watch = new VersionInfo();
        watch.wearModel = "Watch Pro";
        watch.wearVersion = "5.2.1";
        watch.wearVersionChannel = "stable";
        watch.wearOs = "Android";
        // The watch's item as MessageReader hands it to the data transport.
        MessageProto.Command command = new MessageProto.Command().setType(7);
        command.dataItem = new MessageProto.DataItemProto().setPackageName(app.getPackageName())
                .setSignature("c0ffee").setPath("/mms/push/set_wear_version_info").setSeqId(9)
                .setNodeId("watch-node").setData(VersionInfo.toByteArray(watch));
        DataTransport.getInstance().onPacket(command);
        assertEquals("Watch Pro", prefs().getString("wear_model", ""));
        assertTrue(prefs().getBoolean("basic_info_changed", false));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        awaitLog("upload end, success", 2);
        VersionInfo sent = collector.received().get(1).versionInfo;
        assertEquals("Watch Pro", sent.wearModel);
        assertEquals("5.2.1", sent.wearVersion);
        assertEquals("stable", sent.wearVersionChannel);
        assertEquals(Build.MODEL, sent.phoneModel);
    }
}
