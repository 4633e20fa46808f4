/*
 * Counts bytes sent and received per package, as reported by other processes through a binder that
 * is registered with the system service manager and also returned for binds carrying the bind
 * action. Binder calls only post messages, and one handler thread applies them to the shared map.
 * That thread also writes totals to a persist file each hour. After a day, or on a battery
 * transition, it writes the period's snapshot to a second file and clears the counts. At start a
 * restore message merges the persist file back in, and static helpers size and name a command.
 */
package com.torsazo.android.stats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torsazo.wear.stats.IMmsStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import companion.misc.Logger2;
import companion.misc.MessageProto;

public class StatsService extends Service {

    public static String TAG = "Mmsstats";

    public static String bindAction = "com.torsazo.android.stats.BIND";

    public static String persistFileName = "mms_stats_persist.log";
    public static String lastFileName = "mms_stats_last.log";

    /**
     * Both intervals are compared in checkFlush against startTime and persistTime. They are public
     * and non-final, so a change takes effect on the next count.
     */
    public long resetIntervalMs = TimeUnit.DAYS.toMillis(1);
    public long persistIntervalMs = TimeUnit.HOURS.toMillis(1);

    /**
     * startTime begins the current counting period and is replaced by the restored file value or
     * by resetStats; persistTime is the last successful persist.
     */
    private long startTime, persistTime;

    private StatsBinder binder;
    private BatteryReceiver batteryReceiver;
    /**
     * Only persist, reset and restore use this format, and all three run on the handler thread.
     * Its second resolution means a restored startTime loses its milliseconds.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Keys are package names, with null replaced by this app's package. Entries are written on the
     * handler thread but read by getStats on binder threads and by dump.
     */
    Map<String, Counter> statsByPackage;
    HandlerThread thread;
    StatsHandler handler;
    /**
     * Last values seen from the battery broadcast, kept so the receiver can detect a transition
     * between two broadcasts.
     */
    private boolean charging = true;
    private int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    @Override
    public void onCreate() {
        // The thread and handler must exist before the receiver and binder are created, because
        // both post to the handler.
        statsByPackage = new ConcurrentHashMap<>();
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new StatsHandler(thread.getLooper());
        startTime = System.currentTimeMillis();
        persistTime = startTime;
        batteryReceiver = new BatteryReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Battery-changed is a sticky broadcast, so the receiver gets the current state soon after
        // registering. No reset can follow that first delivery, because batteryStatus starts as
        // unknown.
        registerReceiver(batteryReceiver, iFilter);

        binder = new StatsBinder();
        addService(TAG, binder);
        // Restore adds file values onto any counters that already exist rather than replacing
        // them, so notes applied before it are kept.
        Message.obtain(handler, StatsHandler.MSG_RESTORE).sendToTarget();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets null, so that bind yields no binder.
        if (bindAction.equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("Mms stats");
        writer.println("starts at: " + new Date(startTime));
        writer.println("persist at: " + new Date(persistTime));

        for (Map.Entry<String, Counter> entry : statsByPackage.entrySet()) {
            String pkg = entry.getKey();
            Counter counter = entry.getValue();
            writer.println("pkg: " + pkg + ", send: " + counter.sentBytes + ", receive: " + counter.receivedBytes);
        }
        // Options are read only after printing, and each one just posts a message, so the printed
        // values are from before the action. Several options run in the order given.
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            if (opt.equals("--reset")) {
                writer.println("reset ....");
                Message.obtain(handler, StatsHandler.MSG_RESET).sendToTarget();
            } else if (opt.equals("--persist")) {
                writer.println("persist ....");
                Message.obtain(handler, StatsHandler.MSG_PERSIST).sendToTarget();
            } else if (opt.equals("--restore")) {
                writer.println("restore ....");
                Message.obtain(handler, StatsHandler.MSG_RESTORE).sendToTarget();
            }
        }
    }

    @Override
    public void onDestroy() {
        // will persist the counter when service stopped
        Message.obtain(handler, StatsHandler.MSG_PERSIST).sendToTarget();
        // quitSafely still handles messages already due, including the persist posted just above,
        // before the loop ends.
        if (thread != null) {
            thread.getLooper().quitSafely();
        }
        unregisterReceiver(batteryReceiver);
    }

    /**
     * Called only from StatsHandler, so the lookup, create, put and += all happen on one thread.
     */
    private void addSent(String pkg, long size) {
        if (pkg == null) pkg = getPackageName();
        Counter counter = statsByPackage.get(pkg);
        if (counter == null) {
            counter = new Counter();
            statsByPackage.put(pkg, counter);
        }
        counter.sentBytes += size;
        checkFlush();
    }

    private void addReceived(String pkg, long size) {
        if (pkg == null) pkg = getPackageName();
        Counter counter = statsByPackage.get(pkg);
        if (counter == null) {
            counter = new Counter();
            statsByPackage.put(pkg, counter);
        }
        counter.receivedBytes += size;
        checkFlush();
    }

    /**
     * Reset wins over persist. For example, with startTime at 10:00, a count at 10:00 the next day
     * plus 1 ms posts a reset. With persistTime at 10:00, a count at 11:00:01 posts a persist.
     */
    private void checkFlush() {
        long now = System.currentTimeMillis();
        if (now - startTime > resetIntervalMs) {
            // Only one reset is queued at a time. Persist is not deduplicated, and persistTime
            // moves only on success, so while writes fail every count posts another persist.
            if (!handler.hasMessages(StatsHandler.MSG_RESET)) {
                Message.obtain(handler, StatsHandler.MSG_RESET).sendToTarget();
            }
        } else if (now - persistTime > persistIntervalMs) {
            Message.obtain(handler, StatsHandler.MSG_PERSIST).sendToTarget();
        }
    }

    /**
     * The log directory sits under the external storage root. The IOException is caught by each
     * caller, so an unmounted card makes persist, reset and restore do nothing.
     */
    private File getLogDir() throws IOException {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("External storage is not available, cannot write battery log");
        }
        String topDir = Environment.getExternalStorageDirectory().getPath();
        File dir = new File(topDir, "torsazo/mmsstats");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create log dir " + dir.toString());
        }
        return dir;
    }

    /**
     * Overwrites the file with the full current totals, not deltas, so a later restore can add
     * them back in one pass.
     */
    private void persistStats() {
        FileWriter writer = null;
        long now = System.currentTimeMillis();
        try {
            writer = new FileWriter(new File(getLogDir(), persistFileName));
            writer.write("Start time: " + dateFormat.format(new Date(startTime)));
            writer.write("\n");
            writer.write("End time: " + dateFormat.format(new Date(now)));
            writer.write("\n");

            for (Map.Entry<String, Counter> entry : statsByPackage.entrySet()) {
                String pkg = entry.getKey();
                Counter counter = entry.getValue();
                writer.write(pkg + "," + counter.sentBytes + "," + counter.receivedBytes);
                writer.write("\n");
            }

            writer.flush();
            // Set only after a successful flush.
            persistTime = now;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expects the format persistStats writes: a "Start time: " line, an end-time line, then one
     * pkg,sent,received line per package. A first line without the prefix makes this a no-op.
     */
    private void restoreStats() {
        BufferedReader reader = null;
        try {
            File file = new File(getLogDir(), persistFileName);
            reader = new BufferedReader(new FileReader(file));
            String line;
            line = reader.readLine();
            if (line != null && line.indexOf("Start time: ") >= 0) {
                try {
                    Date startDate = dateFormat.parse(line.substring("Start time: ".length()));
                    // Adopting the file's start keeps the one-day reset interval running across
                    // restarts.
                    startTime = startDate.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    // On a bad date the file is left in place and no counters change.
                    return;
                }
                reader.readLine(); // skip end time

                while ((line = reader.readLine()) != null) {
                    // For example "p,5,7" adds 5 sent and 7 received to p. A line with any other
                    // number of comma pieces, such as a package name containing a comma, is
                    // skipped.
                    String[] pieces = line.split(",");
                    if (pieces == null || pieces.length != 3) {
                        continue;
                    }
                    String pkg = pieces[0];
                    long send = 0;
                    long receive = 0;
                    try {
                        // If the sent field fails, both stay 0. If only the received field
                        // fails, sent still counts.
                        send = Long.parseLong(pieces[1]);
                        receive = Long.parseLong(pieces[2]);
                    } catch (NumberFormatException e) {
                        // skip
                    }
                    Counter counter = statsByPackage.get(pkg);
                    if (counter == null) {
                        counter = new Counter();
                    }
                    counter.receivedBytes += receive;
                    counter.sentBytes += send;
                    statsByPackage.put(pkg, counter);
                }
                // The file is deleted only after every line has been read. The next persist writes
                // it again with the merged totals.
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the closing snapshot of the period to the last file, replacing the previous one, then
     * starts a new empty period.
     */
    private void resetStats() {
        FileWriter writer = null;
        long now = System.currentTimeMillis();
        try {
            writer = new FileWriter(new File(getLogDir(), lastFileName));
            writer.write("Start time: " + dateFormat.format(new Date(startTime)));
            writer.write("\n");
            writer.write("End time: " + dateFormat.format(new Date(now)));
            writer.write("\n");

            for (Map.Entry<String, Counter> entry : statsByPackage.entrySet()) {
                String pkg = entry.getKey();
                Counter counter = entry.getValue();
                writer.write(pkg + "," + counter.sentBytes + "," + counter.receivedBytes);
                writer.write("\n");
            }

            writer.flush();
            // Clearing and moving the times happen only after the write succeeds. On failure the
            // counts keep growing and the next count posts the reset again.
            statsByPackage.clear();
            startTime = persistTime = now;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The first non-null field in this order wins. The result is null when only response, ackAsset
     * or ping is set, or when nothing is set.
     */
    public static String getPayloadName(MessageProto.Command payload) {
        String name = null;
        if (payload.messageData != null) {
            name = payload.messageData.getPath();
        } else if (payload.dataItem != null) {
            name = payload.dataItem.getPath();
        } else if (payload.response != null) {
        } else if (payload.dataItem != null) {
            name = payload.dataItem.getName();
        } else if (payload.setAsset != null) {
            name = payload.setAsset.getName();
        } else if (payload.ackAsset != null) {
        } else if (payload.ping != null) {
        }
        return name;
    }

    /**
     * A cached reflective handle. If the lookup fails it stays null, and each getSerializedSize
     * call retries the lookup and returns 0.
     */
    static private Method computeSizeMethod = null;

    private static void cacheComputeSizeMethod() {
        if (computeSizeMethod == null) {
            synchronized (StatsService.class) {
                try {
                    if (computeSizeMethod == null) {
                        Method m = MessageProto.Command.class.getDeclaredMethod("computeSerializedSize");
                        m.setAccessible(true);
                        computeSizeMethod = m;
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the command's serialized size plus the length of its asset file, if that file
     * exists. For example, a 40-byte command with a 1000-byte asset gives 1040. If invoke throws,
     * only the asset length is counted.
     */
    public static long getSerializedSize(MessageProto.Command payload) {
        long size = 0;
        cacheComputeSizeMethod();
        if (computeSizeMethod == null) {
            Log.e(TAG, "No computeSerializedSize defined !!");
            return 0;
        }
        try {
            size += ((Integer) computeSizeMethod.invoke(payload)).intValue();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (payload.setAsset != null) {
            File assetFile = new File(payload.setAsset.getFilePath());
            if (assetFile.exists()) {
                size += assetFile.length();
                Logger2.debug(TAG, "assetFile " + assetFile.getPath() + " length " + assetFile.length());
            }
        }
        return size;
    }

    /**
     * Registers the binder under TAG with the system ServiceManager through reflection. Any
     * failure is only logged, and binding through onBind still works.
     */
    private void addService(String name, IBinder service) {
        Log.i(TAG, "addService: " + name + " " + service);
        try {
            Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("android.os.ServiceManager");
            Method m = clazz.getMethod("addService", new Class[]{String.class, IBinder.class});
            m.invoke(null, name, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counter totals are changed only on the handler thread.
     */
    class Counter {
        long sentBytes;
        long receivedBytes;

        public long getTotal() {
            return sentBytes + receivedBytes;
        }
    }

    /**
     * Serialises all counter and file work on the service's single HandlerThread, so the files and
     * the map's writes never race each other.
     */
    class StatsHandler extends Handler {

        static final int MSG_STATS = 0;
        static final int MSG_REVECIVED = 1;
        static final int MSG_RESET = 2;
        static final int MSG_PERSIST = 3;
        static final int MSG_RESTORE = 4;

        public StatsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what are ignored.
            switch (msg.what) {
                case MSG_STATS: {
                    PendingStat ps = (PendingStat) msg.obj;
                    StatsService.this.addSent(ps.packageName, ps.bytes);
                    break;
                }
                case MSG_REVECIVED: {
                    PendingStat ps = (PendingStat) msg.obj;
                    StatsService.this.addReceived(ps.packageName, ps.bytes);
                    break;
                }
                case MSG_RESET: {
                    StatsService.this.resetStats();
                    break;
                }
                case MSG_PERSIST: {
                    StatsService.this.persistStats();
                    break;
                }
                case MSG_RESTORE: {
                    StatsService.this.restoreStats();
                    break;
                }
            }
        }
    }

    /**
     * Carries a binder call's arguments to the handler thread.
     */
    class PendingStat {
        String packageName;
        long bytes;

        public PendingStat(String packageName, long bytes) {
            this.packageName = packageName;
            this.bytes = bytes;
        }
    }

    /**
     * The note methods return as soon as they post, so counts appear in getStats and dump only
     * after the handler runs.
     */
    class StatsBinder extends IMmsStats.Stub {
        @Override
        public void noteSend(String packageName, long bytes) {
            Logger2.debug(TAG, "noteSend " + packageName + " " + bytes);
            PendingStat ps = new PendingStat(packageName, bytes);
            Message.obtain(StatsService.this.handler, StatsHandler.MSG_STATS, ps).sendToTarget();
        }

        @Override
        public void noteReceive(String packageName, long bytes) {
            Logger2.debug(TAG, "noteReceive " + packageName + " " + bytes);
            PendingStat ps = new PendingStat(packageName, bytes);
            Message.obtain(StatsService.this.handler, StatsHandler.MSG_REVECIVED, ps).sendToTarget();
        }

        @Override
        public Map<String, Long> getStats() {
            // Builds a fresh map of sent plus received per package. It is read alongside handler
            // writes, so notes still queued are not included.
            Map<String, Long> stats = new HashMap<String, Long>();
            for (Map.Entry<String, Counter> entry : StatsService.this.statsByPackage.entrySet()) {
                stats.put(entry.getKey(), entry.getValue().getTotal());
            }
            return stats;
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
            // The caller must hold the DUMP permission before the service's dump, with its reset,
            // persist and restore options, will run.
            if (StatsService.this.checkCallingPermission("android.permission.DUMP")
                    != PackageManager.PERMISSION_GRANTED) {
                writer.println("Permission Denial: can't dump Mms Stats from from pid="
                        + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid()
                        + " without permission android.permission.DUMP");
                return;
            }
            StatsService.this.dump(fd, writer, args);
        }
    }

    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // isCharging is true when EXTRA_PLUGGED is 0 or absent.
                boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
                int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A reset is posted only when the flag flips to true and the previous broadcast
                // reported full. For example, a full status with a nonzero plug value followed by
                // a plug value of 0 posts a reset. The fields are stored afterwards, so the
                // comparison always uses the previous broadcast.
                if (StatsService.this.charging != isCharging && isCharging && StatsService.this.batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
                    Message.obtain(StatsService.this.handler, StatsHandler.MSG_RESET).sendToTarget();
                }

                StatsService.this.charging = isCharging;
                StatsService.this.batteryStatus = batteryStatus;
            }
        }
    }
}
