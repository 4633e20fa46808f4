/*
 * Captures a status-bar notification as flat text, ids and two bitmaps so it can travel in a
 * Parcel. The main constructor copies ids and post time and reads title, text and subtext from the
 * notification extras. Only when one of those three exists does it look up the app label and icon
 * and shrink the large icon. writeToParcel and the Parcel constructor must keep the same field
 * order, and each bitmap is written as length-prefixed PNG bytes. writeToCompatParcel writes a
 * different layout that omits key and post time and ends with an empty list.
 */
package com.torsazo.stream;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@TargetApi(19)
public class NotificationData implements Parcelable {
    private String packageName;
    private int id;
    private String tag;
    private String key;
    private Notification notification;
    private String applicationName;
    private boolean mVibration;
    private boolean isGroupSummary;
    private String title;
    private String text;
    private String subText;
    private String group;
    private long postTime;
    /**
     * 1 when the notification has a content intent, otherwise 0; it stays 0 when there is no
     * title, text or subtext.
     */
    private int contentIntent;
    /**
     * Byte lengths of the two icons read back from a Parcel; only the Parcel constructor sets
     * them.
     */
    private int launchIconSize;
    private int bigIconSize;

    private Bitmap launchBitmap;
    private Bitmap bigIconBitmap;
    /**
     * Used only by the main constructor for PackageManager lookups. It is not written to a Parcel,
     * so it is null after unparceling.
     */
    private Context mContext;

    /**
     * Builds the notification that asks the user to update the TicWear watch system.
     */
    public static NotificationData getUpdateWearOsNotification(Context context) {
        // Sets fields directly and skips the notification-reading constructor, so notification,
        // key, group, subtext and both bitmaps stay null.
        NotificationData notificationData = new NotificationData(context);
        notificationData.id = 100;
        notificationData.packageName = "ticwear";
        notificationData.tag = "ticwear";
        notificationData.postTime = System.currentTimeMillis();
        notificationData.title = "请升级 TicWear 系统";
        notificationData.text = "您使用的是新版 TicWear 手机助手，需要更新 TicWear 手表系统才能享受新的通知功能";
        notificationData.applicationName = "TicWear";
        return notificationData;
    }

    /**
     * Stores only the context; the caller fills in the fields itself.
     */
    private NotificationData(Context context) {
        mContext = context;
    }

    public NotificationData(Context context, StatusBarNotification sbn) {
        // Delegates with the StatusBarNotification's own post time rather than the current time.
        this(context, sbn.getId(), sbn.getPackageName(), sbn.getTag(),
                sbn.getPostTime(), sbn.getNotification());

        // The key is read only on API 21 and later, so it stays null on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.key = sbn.getKey();
        }
    }

    public NotificationData(Context mContext, int id, String packageName, String tag,
                            Notification notification) {
        // Uses the current time as the post time.
        this(mContext, id, packageName, tag, System.currentTimeMillis(), notification);
    }

    public NotificationData(Context context, int id, String packageName, String tag, long postTime,
                            Notification notification) {
        Bundle extras;
        this.notification = notification;
        mContext = context;
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.postTime = postTime;
        // Any failure while reading the group is swallowed, leaving group null.
        try {
            group = getGroup(notification);
        } catch (Exception e) {
        }
        if (notification.extras != null) {
            extras = notification.extras;

            CharSequence cs = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
            if (cs != null) {
                title = cs.toString();
            }
            CharSequence cs1 = extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
            if (cs1 != null) {
                text = cs1.toString();
            }

            CharSequence cs2 = extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT);
            if (cs2 != null) {
                subText = cs2.toString();
            }
        }

        // A notification with no title, text or subtext skips the app lookup and icons, leaving
        // applicationName and both bitmaps null, contentIntent 0 and isGroupSummary false.
        if (title != null || text != null || subText != null) {
            contentIntent = notification.contentIntent != null ? 1 : 0;

            PackageManager pm = mContext.getPackageManager();
            Drawable launch = null;
            // If the package cannot be found, the error is printed and launch stays null, so
            // launchBitmap also becomes null.
            try {
                ApplicationInfo info = pm.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA);
                applicationName = pm.getApplicationLabel(info).toString();
                launch = pm.getApplicationIcon(this.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            launchBitmap = drawableToBitmap(launch);
            if(notification.largeIcon != null) {
                // Caps the large icon at 320 pixels on each side.
                bigIconBitmap = scaleDownBitmap(notification.largeIcon, 320);
            }
            isGroupSummary = NotificationCompat.isGroupSummary(notification);
        }
    }

    /**
     * Shrinks photo, keeping its aspect ratio, so neither side exceeds newHeight, and returns the
     * same object when it already fits. For example, 640x480 with newHeight 320 gives a scale of
     * min(0.5, 0.667) = 0.5, which yields a 320x240 copy.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight) {
        final int width = photo.getWidth();
        final int height = photo.getHeight();
        if (width > newHeight || height > newHeight) {
            final float widthScale = (float) newHeight / width;
            final float heightScale = (float) newHeight / height;
            final float scale = Math.min(widthScale, heightScale);
            if (scale < 1) {
                final int newWidth = Math.round(width * scale);
                final int newHeight1 = Math.round(height * scale);
                photo = Bitmap.createScaledBitmap(photo, newWidth, newHeight1, true);
            }
        }
        return photo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change has to be made on
     * both sides.
     */
    public NotificationData(Parcel in) {
        packageName = in.readString();
        id = in.readInt();
        tag = in.readString();
        key = in.readString();
        group = in.readString();
        applicationName = in.readString();
        // Booleans travel as ints, where any positive value means true.
        mVibration = in.readInt() > 0;
        isGroupSummary = in.readInt() > 0;
        title = in.readString();
        text = in.readString();
        subText = in.readString();
        contentIntent = in.readInt();

        launchIconSize = in.readInt();
        // The preceding int sizes the buffer, and readByteArray needs it to equal the stored array
        // length. A missing bitmap arrives as one zero byte, which is non-empty, so decoding it
        // yields null.
        byte[] buff = new byte[launchIconSize];
        in.readByteArray(buff);
        launchBitmap = Bytes2Bimap(buff);

        bigIconSize = in.readInt();
        byte[] buff1 = new byte[bigIconSize];
        in.readByteArray(buff1);
        bigIconBitmap = Bytes2Bimap(buff1);

        // Post time is written last.
        postTime = in.readLong();
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getGroup() {
        return group;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setVibration(boolean isVibration) {
        mVibration = isVibration;
    }

    public boolean getVibration() {
        return mVibration;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubText() {
        return this.subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public int getContentIntent() {
        return this.contentIntent;
    }

    public Bitmap getLaunchBitmap() {
        return launchBitmap;
    }

    public void setLaunchBitmap(Bitmap launchBitmap) {
        this.launchBitmap = launchBitmap;
    }

    public Bitmap getBigIconBitmap() {
        return bigIconBitmap;
    }

    public void setBigIconBitmap(Bitmap icon) {
        this.bigIconBitmap = icon;
    }

    public boolean isGroupSummary() {
        return isGroupSummary;
    }

    public String getKey() {
        return key;
    }

    public long getPostTime() {
        return postTime;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes booleans as 1 or 0 and each bitmap as its PNG bytes preceded by their length, which
     * the Parcel constructor uses to size its buffers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeString(key);
        dest.writeString(group);
        dest.writeString(applicationName);
        dest.writeInt(mVibration ? 1 : 0);
        dest.writeInt(isGroupSummary ? 1 : 0);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(subText);
        dest.writeInt(contentIntent);

        if (launchBitmap != null) {
            byte[] buff = Bitmap2Bytes(launchBitmap);
            dest.writeInt(buff.length);
            dest.writeByteArray(buff);
        } else {
            // A missing bitmap is written as a single zero byte rather than an empty array, so the
            // reader's length and array still line up.
            byte[] buff = {0};
            dest.writeInt(buff.length);
            dest.writeByteArray(buff);
        }

        if (bigIconBitmap != null) {
            byte[] buff1 = Bitmap2Bytes(bigIconBitmap);
            dest.writeInt(buff1.length);
            dest.writeByteArray(buff1);
        } else {
            byte[] buff1 = {0};
            dest.writeInt(buff1.length);
            dest.writeByteArray(buff1);
        }
        dest.writeLong(postTime);
    }

    private static final String COMPAT_TAG = "compat";

    /**
     * Writes a layout that differs from writeToParcel, so the Parcel constructor does not match
     * it. There is no key or post time, and a trailing empty list is added.
     */
    public void writeToCompatParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(id);
        // The tag is prefixed with "compat", and a null tag becomes "compatnull".
        dest.writeString(COMPAT_TAG+tag);
        dest.writeString(group);
        dest.writeString(applicationName);
        dest.writeInt(mVibration ? 1 : 0);
        dest.writeInt(isGroupSummary ? 1 : 0);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(subText);
        dest.writeInt(contentIntent);

        if (launchBitmap != null) {
            byte[] buff = Bitmap2Bytes(launchBitmap);
            dest.writeInt(buff.length);
            dest.writeByteArray(buff);
        } else {
            byte[] buff = {0};
            dest.writeInt(buff.length);
            dest.writeByteArray(buff);
        }

        if (bigIconBitmap != null) {
            byte[] buff1 = Bitmap2Bytes(bigIconBitmap);
            dest.writeInt(buff1.length);
            dest.writeByteArray(buff1);
        } else {
            byte[] buff1 = {0};
            dest.writeInt(buff1.length);
            dest.writeByteArray(buff1);
        }
        dest.writeList(new ArrayList<>());
    }

    /**
     * Returns a BitmapDrawable's own bitmap without copying it. A NinePatchDrawable is drawn into
     * a new bitmap at its intrinsic size, using ARGB_8888 unless it is opaque, in which case
     * RGB_565 is used. Any other drawable, or null, gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        if (drawable instanceof NinePatchDrawable) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * An empty array gives null without decoding, and bytes that fail to decode also give null.
     */
    public Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel parcel) {
            return new NotificationData(parcel);
        }

        @Override
        public NotificationData[] newArray(int i) {
            return new NotificationData[i];
        }
    };

    /**
     * Prefers the notification's own group and falls back to the groupKey string in its extras.
     * Returns null when neither is present.
     */
    private String getGroup(Notification notification) {
        String group = NotificationCompat.getGroup(notification);
        if (group == null) {
            Bundle extras = NotificationCompat.getExtras(notification);
            group = extras != null ? extras.getString("android.support.wearable.groupKey") : null;
        }
        return group;
    }
}
