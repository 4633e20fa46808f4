/*
 * Builds Android Intents that open an installed third-party map app, either on a route between two
 * points or on a single marker, with the URI format chosen by package name. Each builder compares
 * the package string against four fixed names and throws ThirdPartyMapException for anything else.
 * getInstalledMapPackages returns only those same four strings, filtered to the installed ones, so
 * its entries can be passed straight to either builder. Coordinates arrive as strings and are all
 * run through GeoUtils.gcj02ToWgs84, but only some branches use the converted values.
 */
package companion.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.torsazo.watch.thirdmap.ThirdPartyMapException;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class MapIntentFactory {

    /**
     * travelmode takes 驾车 (drive), 步行 (walk) or 公交 (transit), and each branch rewrites it into
     * that app's own code. Outside the com.evrovan.map.android.maps branch, any other value goes
     * into the URI unchanged. A null packageName or travelmode throws NullPointerException.
     */
    public static Intent buildRouteIntent(String fromLat, String fromLng,
            String fromName, String destinationName, String toLat,
            String toLng, String packageName, String travelmode,
            String fromRegion, String destRegion) throws ThirdPartyMapException,
            URISyntaxException {

        Intent intent = null;
        // Both endpoints are converted up front, yet only the androidamap route branch reads
        // gcj02From and gcj02To; the other branches put the raw strings into their URIs.
        LatLng gcj02From = GeoUtils.gcj02ToWgs84(LatLng.of(fromLat, fromLng));
        LatLng gcj02To = GeoUtils.gcj02ToWgs84(LatLng.of(toLat, toLng));
        // This branch builds an intent: URI and parses it with Intent.getIntent, which is where
        // URISyntaxException can come from. If toLat or toLng is null, the destination carries
        // only the encoded name, with no latlng prefix.
        if (packageName.equals("com.baidu.BaiduMap")) {
            if(travelmode.equals("驾车")){
            	travelmode = "driving";
            }else if(travelmode.equals("步行")) {
                travelmode = "walking";
            }else if(travelmode.equals("公交")){
            	travelmode = "transit";
            }
            // Transit sends a single region parameter taken from fromRegion, while other modes
            // send origin_region and destination_region. This branch is the only one that passes
            // names through Uri.encode.
            if(travelmode.equals("transit")){
                String baidu = "intent://map/direction" + "?origin=latlng:"
                        + fromLat + "," + fromLng + "|name:" + Uri.encode(fromName)
                        + "&destination=" + (toLat == null || toLng == null ? ""
                                : "latlng:" + toLat + "," + toLng + "|name:")
                        + Uri.encode(destinationName) + "&mode="
                        + travelmode
                        + "&region=" + fromRegion
                        + "&referer=ExampleCo|ExampleApp"
                        + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                intent = Intent.getIntent(baidu);

            } else {
                String baidu = "intent://map/direction" + "?origin=latlng:"
                        + fromLat + "," + fromLng + "|name:" + Uri.encode(fromName)
                        + "&destination=" + (toLat == null || toLng == null ? ""
                                : "latlng:" + toLat + "," + toLng + "|name:")
                        + Uri.encode(destinationName) + "&mode="
                        + travelmode + "&origin_region=" + fromRegion
                        + "&destination_region=" + destRegion
                        + "&referer=ExampleCo|ExampleApp"
                        + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                intent = Intent.getIntent(baidu);
            }

        } else if (packageName.equals("com.autonavi.minimap")) {
            // Numeric mode codes: drive becomes 2, walk 4 and transit 1.
            if(travelmode.equals("驾车")){
                travelmode = "2";
            }else if(travelmode.equals("步行")) {
                travelmode = "4";
            }else if(travelmode.equals("公交")){
                travelmode = "1";
            }
            // Uses the converted coordinates and inserts fromName and destinationName without
            // encoding.
            intent = new Intent("android.intent.action.VIEW",
                    android.net.Uri
                            .parse("androidamap://route?sourceApplication="
                                    + "ExampleApp"
                                    + "&slat=" + gcj02From.getLat()
                                    + "&slon=" + gcj02From.getLng()
                                    + "&sname=" + fromName
                                    + "&dlat=" + gcj02To.getLat()
                                    + "&dlon=" + gcj02To.getLng()
                                    + "&dname=" + destinationName
                                    + "&dev=0"
                                    + "&m=2"
                                    + "&t=" + travelmode
                                    + "&showType=1"
                    ));
            // The DEFAULT category plus setPackage restricts resolution to that one app.
            intent.addCategory("android.intent.category.DEFAULT");
            intent
                    .setPackage("com.autonavi.minimap");

        } else if (packageName.equals("com.google.android.apps.maps")) {
            Log.d("DEBUG",fromName);
            // Mode codes here are d, w and r. The start and end are given by name only; no
            // coordinates reach this URI.
            if(travelmode.equals("驾车")){
                travelmode = "d";
            }else if(travelmode.equals("步行")) {
                travelmode = "w";
            }else if(travelmode.equals("公交")){
                travelmode = "r";
            }
            intent = new Intent("android.intent.action.VIEW",
                    android.net.Uri.parse("http://ditu.google.cn/maps?f=d&source=s_d&saddr=" + fromName +"&daddr=" + destinationName + "&dirflg=" + travelmode + "&hl=zh"));
            intent.addFlags(0);
            // Names the target activity explicitly instead of relying on URI resolution.
            intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
        } else if (packageName.equals("com.evrovan.map.android.maps")) {

            // 搜狗地图路线
            String mode = "d"; // 默认驾车模式
            // Unlike the other branches, an unrecognized travelmode falls back to d here instead
            // of being passed through.
            if (travelmode.equals("驾车")) {
                mode = "d";
            } else if (travelmode.equals("步行")) {
                mode = "w";
            } else if (travelmode.equals("公交")) {
                mode = "b";
            }

            String name;
            // Each endpoint is written as lat,lng(name); for example 39.9, 116.4 and Home give
            // 39.9,116.4(Home).
            String mylocatiion = fromLat + "," + fromLng + "(" + fromName + ")";
            name = toLat + "," + toLng + "(" + destinationName + ")";
            String strUri = "http://map.evrovan.com/map_api?from=" + mylocatiion
                    + "&to=" + name + "&by=" + mode;
            Uri uri = Uri.parse(strUri);
            intent = new Intent("android.intent.action.VIEW", uri);
            intent.setPackage("com.evrovan.map.android.maps");

        } else {
            // Thrown for any package string other than the four handled ones; the message says no
            // map is installed regardless of the actual value.
            throw new ThirdPartyMapException("No third party map install");
        }
        return intent;
    }

    /**
     * Builds an intent that shows one place. The bdapp branch uses the raw lat and lng strings and
     * puts latlng in as the marker content; the other three branches use the converted point. The
     * first check calls app.equals, so a null app throws NullPointerException before reaching the
     * final exception.
     */
    public static Intent buildMarkerIntent(String latlng, String app,
        String lat, String lng, String poiName)
        throws ThirdPartyMapException, URISyntaxException {

        Intent intent;
        Log.d("DEBUG",latlng);

        LatLng gcj02LatLng = GeoUtils.gcj02ToWgs84(LatLng.of(lat, lng));

        if (app.equals("com.baidu.BaiduMap")) {
            String baidu =
                "intent://map/marker" + "?location=" + lat + "," + lng
                    + "&title=" + poiName + "&content=" + latlng
                    + "&src=ExampleCo|ExampleApp"
                    + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

            Log.d("ThirdPartyMapManager", baidu);
            // Intent.getIntent parses the intent: URI and is the source of URISyntaxException in
            // this method.
            intent = Intent.getIntent(baidu);

        } else if (app.equals("com.autonavi.minimap")) {

            intent = new Intent("android.intent.action.VIEW",
                    android.net.Uri
                            .parse("androidamap://viewMap?sourceApplication="
                                    + "ExampleApp"
                                    + "&poiname=" + poiName
                                    + "&lat=" + gcj02LatLng.getLat()
                                    + "&lon=" + gcj02LatLng.getLng()
                                    + "&dev=0"
                    ));
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setPackage("com.autonavi.minimap");

        } else if (app.equals("com.google.android.apps.maps")) { // 谷歌查看
            intent = new Intent("android.intent.action.VIEW",
                    android.net.Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + poiName + "@" + String.valueOf(gcj02LatLng.getLat()) + "," + String.valueOf(gcj02LatLng.getLng())));
            intent.addFlags(0);
            intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");

        } else if ("com.evrovan.map.android.maps".equals(app)) {
            // 搜狗查看
            String strUri = "http://map.evrovan.com/map_api?what=" + poiName + "@" + String.valueOf(gcj02LatLng.getLat()) + "," + String.valueOf(gcj02LatLng.getLng());
            Uri uri = Uri.parse(strUri);
            intent = new Intent("android.intent.action.VIEW", uri);
            intent.setPackage("com.evrovan.map.android.maps");

        } else {
            throw new ThirdPartyMapException("No third party map install");
        }

        return intent;
    }



    /* 检测地图是否安装 */
    @SuppressLint("SdCardPath")
    private static boolean isPackageInstalled(Context context, String packagename) {
        // Null or empty names return false without querying PackageManager. A missing package
        // raises NameNotFoundException, which also returns false.
        if (packagename != null && !"".equals(packagename)) { // 被检测的包名不为空
            ApplicationInfo info = null;
            try {
                info = context.getPackageManager().getApplicationInfo(packagename, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (info != null) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<String> getInstalledMapPackages(Context context) {
        // Checks four packages in a fixed order, so the list keeps that order and holds between
        // zero and four entries.
        ArrayList<String> mapList = new ArrayList<String>();
        if (isPackageInstalled(context,
                "com.baidu.BaiduMap")) {
            mapList.add("com.baidu.BaiduMap");
        }
        if (isPackageInstalled(context,
                "com.autonavi.minimap")) {
            mapList.add("com.autonavi.minimap");
        }
        if (isPackageInstalled(context,
                "com.google.android.apps.maps")) {
            mapList.add("com.google.android.apps.maps");
        }
        if (isPackageInstalled(context,
                "com.evrovan.map.android.maps")) {
            mapList.add("com.evrovan.map.android.maps");
        }
        return mapList;
    }

}
