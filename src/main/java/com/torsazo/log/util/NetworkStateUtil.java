/*
 * Returns the type code of the device's active network as an int, or -1 when there is no active
 * network.
 */
package com.torsazo.log.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class NetworkStateUtil {
    /**
     * Each entry maps a type code to itself, so a lookup hit and a miss both return the same
     * number as getType().
     */
    private static Map<Integer,Integer> networkType = new HashMap<Integer,Integer>();

    static {
        networkType.put(7, 7);
        networkType.put(0, 0);
        networkType.put(1, 1);
    }


    public static int getNetworkStatus(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network yields -1.
        if(activeNetworkInfo==null){
            return -1;
        }
        Integer status=null;
        if((status=networkType.get(activeNetworkInfo.getType()))==null){
            return  activeNetworkInfo.getType();
        }else{
            return status;
        }
    }
}
