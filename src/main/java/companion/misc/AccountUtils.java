package companion.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torsazo.companion.R;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.AccountInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form checks of the account screens and the operations on the stored account.
 */
public class AccountUtils {

    /**
     * Mainland mobile number: 11 digits starting with 1.
     */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern CAPTCHA = Pattern.compile("\\d{4,6}");
    /**
     * A code in a message: 4 to 6 digits not part of a longer number.
     */
    private static final Pattern CODE_IN_TEXT = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");
    private static final Pattern PASSWORD_CHARS = Pattern.compile("[\\x21-\\x7e]+");

    public static boolean isPhoneNumber(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isValidAccount(String s) {
        return isPhoneNumber(s) || isEmail(s);
    }

    public static boolean isValidCaptcha(String s) {
        return s != null && CAPTCHA.matcher(s).matches();
    }

    /**
     * @return null for an acceptable password (6 to 16 visible ASCII characters), otherwise the
     * message to show.
     */
    public static String checkPassword(Context context, String password) {
        if (password == null || password.length() < 6 || password.length() > 16) {
            return context.getString(R.string.tips_password_length);
        }
        if (!PASSWORD_CHARS.matcher(password).matches()) {
            return context.getString(R.string.tips_password_invalid);
        }
        return null;
    }

    /**
     * @return the code in an SMS text, or null when it holds none.
     */
    public static String extractCaptcha(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = CODE_IN_TEXT.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    public static String parseCaptcha(String text) {
        return extractCaptcha(text);
    }

    public static String parseCode(String text) {
        return extractCaptcha(text);
    }

    /**
     * @return the phone's own number when the system tells it and it is a valid account, or null.
     */
    public static String getDefaultAccount(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            if (number == null) {
                return null;
            }
            number = number.replaceAll("[\\s-]", "");
            if (number.startsWith("+86")) {
                number = number.substring(3);
            }
            return isPhoneNumber(number) ? number : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getSavedAccount(Context context) {
        return getDefaultAccount(context);
    }

    public static void saveAccountInfo(Context context, AccountInfo info) {
        AccountManager.getInstance(context).save(info);
    }

    /**
     * Readies the account store (loads its preferences) for the first screen.
     */
    public static void init(Context context) {
        AccountManager.getInstance(context).getAccountId();
    }

    public static void initialize(Context context) {
        init(context);
    }

    /**
     * Forgets the account and the last account name.
     */
    public static void clearAccount(Context context) {
        AccountManager.getInstance(context).clear(false);
    }

    /**
     * Forgets the account on this phone; the last account name stays for the sign-in screen.
     */
    public static void clearLocalAccount(Context context) {
        AccountManager.getInstance(context).clear(true);
    }

    /**
     * After a sign-out: forgets the account on this phone and opens the sign-in screen in a new
     * task, closing the caller's.
     */
    public static void goToLogin(Activity activity) {
        clearLocalAccount(activity);
        Intent intent = new Intent(activity, AccountHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * After a sign-out: forgets the account on this phone and opens the account home
     * (AccountHomeActivity.startHome, the sign-in screen once no token is stored).
     */
    public static void goToHome(Activity activity) {
        clearLocalAccount(activity);
        AccountHomeActivity.startHome(activity);
        activity.finish();
    }

    /**
     * Nick name, else phone, else e-mail, else wwid.
     */
    public static String getDisplayName(AccountInfo info) {
        for (String name : new String[]{info.getNickName(), info.getPhoneNumber(), info.getEmail()}) {
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return info.getWwid();
    }

    public static void pickPhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }
}
