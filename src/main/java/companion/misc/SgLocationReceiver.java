package companion.misc;

import android.content.Context;

import com.evrovan.map.loc.Coord;
import com.evrovan.map.loc.SGLocClient;
import com.evrovan.map.loc.SGLocation;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.wear.location.SgLocationInfo;

import java.nio.charset.StandardCharsets;

/**
 * The watch's "/sglocation" request: one locate through the map vendor's SDK (net, GCJ-02, as
 * LocationService2 locates), answered on the same path as SgLocationInfo JSON; a failed locate
 * answers its errorCode and errorMsg.
 */
public class SgLocationReceiver implements MessageTargetReceiver {

    private SGLocClient client;

    @Override
    public void receiveMessage(final MessageDispatcher.MessageContext context) {
        SGLocClient.LocListener listener = new SGLocClient.LocListener() {
            @Override
            public void onLocation(SGLocation location) {
                reply(context, location);
            }

            @Override
            public void onError(SGLocation error) {
                reply(context, error);
            }
        };
        getClient(context.getContext()).requestLocation(false, listener);
    }

    private synchronized SGLocClient getClient(Context context) {
        if (client == null) {
            client = new SGLocClient(context);
            client.setCoordinate(Coord.GCJ02);
            client.setStrategy(SGLocClient.STRATEGY_NET);
        }
        return client;
    }

    private static void reply(MessageDispatcher.MessageContext context, SGLocation location) {
        SgLocationInfo info = new SgLocationInfo();
        info.createTime = location.getCreateTime();
        info.latitude = location.getLatitude();
        info.longitude = location.getLongitude();
        info.altitude = location.getAltitude();
        info.accuracy = location.getAccuracy();
        info.bearing = location.getBearing();
        info.speed = location.getSpeed();
        info.type = location.getType();
        info.confidence = location.getConfidence();
        info.address = location.getAddress();
        info.country = location.getCountry();
        info.province = location.getProvince();
        info.city = location.getCity();
        info.errorCode = location.getErrorCode();
        info.errorMsg = location.getErrorMsg();
        MessageDispatcher.MessageContext.sendData(context,
                JsonUtils.toJson(info).getBytes(StandardCharsets.UTF_8));
    }
}
