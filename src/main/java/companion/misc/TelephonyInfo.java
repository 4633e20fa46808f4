/*
 * Holds a process-wide snapshot of device ids, SIM readiness and off-hook state for up to two SIM
 * slots. Each refresh first reads the standard TelephonyManager values, which apply to slot one.
 * It then tries per-slot methods through reflection, first the plain names taking an int slot and
 * then the Gemini-suffixed names, and keeps the earlier values when both fail. isInCall refreshes
 * the shared instance before it answers, while the getters return whatever the last refresh
 * stored. A SecurityException from a direct call ends the refresh early, and the fields set before
 * it are kept.
 */
package companion.misc;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Telephony Utils to get the information of two imei/sim
 */
public final class TelephonyInfo {

    private String imei;
    private String imei2;
    private boolean sim1Ready;
    private boolean sim2Ready;
    private boolean offHook1;
    private boolean offHook2;


    public String getImei() {
        return imei;
    }

    public String getImei2() {
        return imei2;
    }

    public boolean isSim1Ready() {
        return sim1Ready;
    }

    public boolean isSim2Ready() {
        return sim2Ready;
    }

    /**
     * Refreshes first, so every call queries telephony again. Slot one's off-hook state counts by
     * itself, while slot two counts only when its SIM was also read as ready.
     */
    public boolean isInCall(Context context) {
        instance.refresh(context);
        if (offHook1) {
            return true;
        }

        if (sim2Ready && offHook2) {
            return true;
        }

        return false;
    }

    private static TelephonyInfo instance;

    private TelephonyInfo() {
    }

    /**
     * Creates the singleton lazily and refreshes it once on creation; later calls return it
     * without refreshing.
     */
    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (TelephonyInfo.class) {
                if (instance == null) {
                    instance = new TelephonyInfo();
                    instance.refresh(context);
                }
            }
        }
        return instance;
    }

    /**
     * Writes go through the static instance rather than this, so getInstance must have assigned it
     * before the first refresh.
     */
    private void refresh(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Default for slot one; slot two stays null unless a per-slot method answers.
            instance.imei = telephonyManager.getDeviceId();
            instance.imei2 = null;
            try {
                // If slot 0 succeeds and slot 1 fails, the Gemini names are still tried, and if
                // those fail too, the slot-0 value read here is kept.
                instance.imei = invokeStringMethod(context, "getDeviceId", 0);
                instance.imei2 = invokeStringMethod(context, "getDeviceId", 1);
            } catch (GeminiMethodNotFoundException e) {
                Logger3.debug("TelephonyInfo", "getDeviceId failed, GeminMethodNotFound", e);
                try {
                    instance.imei = invokeStringMethod(context, "getDeviceIdGemini", 0);
                    instance.imei2 = invokeStringMethod(context, "getDeviceIdGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    Logger3.debug("TelephonyInfo", "getDeviceIdGemini failed, GeminMethodNotFound", e1);
                }
            }

            instance.sim1Ready =
                    (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
            // Slot two defaults to not ready, so when the per-slot methods are absent only slot
            // one can be reported as ready.
            instance.sim2Ready = false;

            try {
                instance.sim1Ready = invokeSimStateMethod(context, "getSimState", 0);
                instance.sim2Ready = invokeSimStateMethod(context, "getSimState", 1);
            } catch (GeminiMethodNotFoundException e) {
                Logger3.debug("TelephonyInfo", "getSimState failed, GeminMethodNotFound", e);

                try {
                    instance.sim1Ready = invokeSimStateMethod(context, "getSimStateGemini", 0);
                    instance.sim2Ready = invokeSimStateMethod(context, "getSimStateGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    Logger3.debug("TelephonyInfo", "getSimStateGmini failed, GeminMethodNotFound", e1);
                }
            }


            instance.offHook1 =
                    (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
            // Same fallback order as above, and a failing slot-two call leaves offHook2 false.
            instance.offHook2 = false;
            try {
                instance.offHook1 = invokeCallStateMethod(context, "getCallState", 0);
                instance.offHook2 = invokeCallStateMethod(context, "getCallState", 1);
                Logger3.debug("TelephonyInfo", "getCallState!");
            } catch (GeminiMethodNotFoundException e) {
                Logger3.debug("TelephonyInfo", "getCallState failed, GeminMethodNotFound", e);

                try {
                    instance.offHook1 = invokeCallStateMethod(context, "getCallStateGemini", 0);
                    instance.offHook2 = invokeCallStateMethod(context, "getCallStateGemini", 1);
                    Logger3.debug("TelephonyInfo", "getCallStateGemini!");
                } catch (GeminiMethodNotFoundException e1) {
                    Logger3.debug("TelephonyInfo", "getCallStateGmini failed, GeminMethodNotFound", e1);
                }
            }

        } catch (SecurityException e) {
            // Only the direct TelephonyManager calls can land here, because the reflective calls
            // turn every exception into the fallback exception. The log line below still runs
            // after this handler.
            Logger3.debug("TelephonyInfo", "security exception, no permission to read phoneState", e);
        }

        Logger3.debug("TelephonyInfo", "ImeiSIM1 " + instance.getImei() + " ImeiSIM2 " + instance.getImei2() +
                " Sim1Ready " + instance.isSim1Ready() + "Sim2Ready " + instance.isSim2Ready());
    }

    /**
     * Looks up a public TelephonyManager method that takes one int and invokes it with the slot
     * index. Any failure becomes GeminiMethodNotFoundException: a missing method, denied access,
     * or an exception thrown by the target, permission errors included.
     */
    private static Object invokeTelephony(Context context, String predictedMethodName, int simId)
            throws GeminiMethodNotFoundException {

        Object telephony = null;

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method getSimID =
                    TelephonyManager.class.getMethod(predictedMethodName, int.class);
            telephony = getSimID.invoke(telephonyManager, simId);
        } catch (Exception e) {
            Logger3.debug("TelephonyInfo", "Method invoke error", e);
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return telephony;
    }

    private static String invokeStringMethod(Context context, String predictedMethodName, int simId)
            throws GeminiMethodNotFoundException {
        Object result = invokeTelephony(context, predictedMethodName, simId);
        if (result != null) {
            // Any non-null result is turned into text with toString, and null stays null.
            return result.toString();
        }
        return null;
    }

    private static boolean invokeSimStateMethod(Context context, String predictedMethodName, int simId)
            throws GeminiMethodNotFoundException {
        Object result = invokeTelephony(context, predictedMethodName, simId);
        if (result != null) {
            // The result is cast to Integer; only a ready SIM gives true, and a null result gives
            // false.
            return (Integer) result == TelephonyManager.SIM_STATE_READY;
        }
        return false;
    }

    private static boolean invokeCallStateMethod(Context context, String predictedMethodName, int simId)
            throws GeminiMethodNotFoundException {
        Object result = invokeTelephony(context, predictedMethodName, simId);
        if (result != null) {
            // Only the off-hook state gives true; ringing, idle and null all give false.
            return (Integer) result == TelephonyManager.CALL_STATE_OFFHOOK;
        }
        return false;
    }

    /**
     * Marks a failed reflective per-slot call of any cause, so the callers can move on to the next
     * method name.
     */
    static class GeminiMethodNotFoundException extends Exception {

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }

}
