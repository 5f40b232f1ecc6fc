/*
 * Static helpers for the app: hashing and hex encoding, JSON conversion, date parsing and
 * locale-aware formatting, API-level switches for Android calls, small null and empty checks, and
 * checks that the running package is signed with one built-in certificate and is not debuggable.
 * Most methods are independent, but each date formatter is built on first use, kept in a static
 * field and reused by later calls. The JSON helpers call each other recursively for nested maps
 * and lists. The package-inspection helpers feed verifyApplicationSignature, which throws
 * FatalError on any mismatch or lookup failure.
 */
package com.mellarel.security.commandcentremobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.annimon.stream.Stream;
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

@SuppressWarnings("unused")
public class Util {

    /**
     * Passed to FatalError when SHA-256 is unavailable.
     */
    static private final String TAG = "Util";

    public static final String gglOrange = "#ff7d23";
    public static final String mobileConnectPackageName = "com.mellarel.security.commandcentrecardholderapp";

    private static SimpleDateFormat sDateFormatterStringFromDate;
    /**
     * Lookup table for hexString: index n gives the uppercase hex digit for the nibble value n.
     */
    private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Unlike the String overload of isNullOrEmpty, whitespace is not trimmed here, so "  " gives
     * false.
     */
    public static boolean stringIsNullOrEmpty(String string) {
        return (string == null|| string.isEmpty());
    }

    /**
     * Returns the 32-byte digest of the whole array. Java platforms must provide SHA-256, so a
     * NoSuchAlgorithmException is turned into a FatalError rather than passed to callers.
     */
    public static byte[] sha256Hash(byte[] data) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.reset();
            return sha256.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new FatalError(TAG, e);
        }
    }

    /**
     * Wraps the array in a lazy iterator: values are read by index only as the stream pulls them,
     * and hasNext re-reads length() on every call.
     */
    public static Stream<Object> streamOfJSONArray(final JSONArray array) {
        return Stream.of(new Iterator<Object>(){
            @Override
            public boolean hasNext() {
                return index < array.length();
            }

            @Override
            public Object next() {
                try {
                    // The post-increment reads the current slot, then advances the cursor for the
                    // next call.
                    return array.get(index++);
                } catch (JSONException e) {
                    // A JSONException from get() is rethrown as an unchecked exception, because
                    // Iterator.next cannot throw checked exceptions.
                    throw new ArrayIndexOutOfBoundsException(e.getMessage());
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            int index = 0;
        });
    }

    /**
     * Returns the absolute path of a databases folder, creating it if needed. On API 21 and later
     * it sits under the no-backup files directory, so its contents are left out of automatic
     * backups.
     */
    public static String getDatabaseDirectory(Context context) {
        File filesDirectory;
        if (Build.VERSION.SDK_INT >= 21) {
            filesDirectory = context.getNoBackupFilesDir();
        } else {
            filesDirectory = context.getFilesDir();
        }

        File databaseDirectory = new File(filesDirectory, "GallagherDatabases");
        // exists() is checked first so that mkdirs() returning false for an existing folder is not
        // treated as failure; only a folder that is missing and cannot be created raises
        // FatalError.
        if (!databaseDirectory.exists() && !databaseDirectory.mkdirs()) {
            throw new FatalError("Could not create database directory");
        }

        return databaseDirectory.getAbsolutePath();
    }












    /**
     * Accepted input layouts: ISO-like with a 'T', the same with a numeric zone offset, and a
     * space-separated form. The first and third carry no offset, so they are read in Joda's
     * default time zone.
     */
    private static DateTimeParser[] sDateTimeParsers = {
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withLocale(Locale.getDefault()).getParser(),
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").getParser(),
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.getDefault()).getParser(),
    };
    /**
     * The printer is null, so this formatter can only parse. It tries the parsers above on each
     * string.
     */
    private static DateTimeFormatter sDateTimeParsersFormatter = new DateTimeFormatterBuilder().append(null, sDateTimeParsers).toFormatter();

    /**
     * Returns null for null or blank input and for any string that none of the patterns accept, so
     * callers must check for null. Example: "2016-04-05 06:06:24" matches the third pattern, while
     * "05/04/2016" gives null.
     */
    public static Date dateFromJSONString(String dateString) {
        if (isNullOrEmpty(dateString)) {
            return null;
        }
        try {
            DateTime parsed = sDateTimeParsersFormatter.parseDateTime(dateString);
            return parsed.toDate();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes the same layout as the first parser in sDateTimeParsers, so the result can be read
     * back by dateFromJSONString, to whole seconds. The formatter is created once, with the
     * default locale at first use.
     */
    public static String stringFromDate(Date date) {
        if (sDateFormatterStringFromDate == null) {
            sDateFormatterStringFromDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        }
        return sDateFormatterStringFromDate.format(date);
    }



    private static SimpleDateFormat sShortDateAndLongTimeFormatter;
    /**
     * getBestDateTimePattern turns the skeleton into the field order and separators of the default
     * locale. The pattern is worked out on the first call only, and later calls reuse it.
     */
    public static String formattedShortDateAndLongTime(Date date) {
        ParameterAssert(date);
        if (sShortDateAndLongTimeFormatter == null) {
            // D - threedigit day of the year, M - month digit, d - day in month digit (numeric), H - 24-hour hour of day, m - minute, s - second
            String dateAndLongTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyMMdd HHmmss");
            sShortDateAndLongTimeFormatter = new SimpleDateFormat(dateAndLongTime, Locale.getDefault());
        }
        return sShortDateAndLongTimeFormatter.format(date);
    }

    private static SimpleDateFormat sShortDateAndTimeFormatter;
    /**
     * Same lazy pattern as above, with a four-digit-year skeleton and minutes but no seconds.
     */
    public static String formattedShortDateAndTime(Date date) {
        ParameterAssert(date);
        if (sShortDateAndTimeFormatter == null) {
            // D - threedigit day of the year, M - month digit, d - day in month digit (numeric), H - 24-hour hour of day, m - minute
            String dateAndLongTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMdd HHmm");
            sShortDateAndTimeFormatter = new SimpleDateFormat(dateAndLongTime, Locale.getDefault());
        }
        return sShortDateAndTimeFormatter.format(date);
    }

    private static SimpleDateFormat sShortDateFormatter;
    /**
     * Date only, in locale order. The pattern is computed once and then cached.
     */
    public static String formattedShortDate(Date date) {
        ParameterAssert(date);
        if (sShortDateFormatter == null) {
            // D - threedigit day of the year, M - month digit, d - day in month digit (numeric), H - 24-hour hour of day, m - minute
            String dateAndLongTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMdd");
            sShortDateFormatter = new SimpleDateFormat(dateAndLongTime, Locale.getDefault());
        }
        return sShortDateFormatter.format(date);
    }

    private static SimpleDateFormat sVeryShortDateFormatter;
    /**
     * Day and abbreviated month only. For example, en_US typically orders this as month then day,
     * such as "Apr 5".
     */
    public static String formattedVeryShortDate(Date date) {
        ParameterAssert(date);
        if (sVeryShortDateFormatter == null) {
            // d - day in month digit (numeric), MMM - abbreviated month name
            String veryShortDate = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMM");
            sVeryShortDateFormatter = new SimpleDateFormat(veryShortDate, Locale.getDefault());
        }
        return sVeryShortDateFormatter.format(date);
    }

    private static SimpleDateFormat sVeryShortDateWithYearFormatter;
    /**
     * As formattedVeryShortDate but with the year included. The locale decides the order of the
     * three fields.
     */
    public static String formattedVeryShortDateWithYear(Date date) {
        ParameterAssert(date);
        if (sVeryShortDateWithYearFormatter == null) {
            // d - day in month digit (numeric), MMM - abbreviated month name, yyyy - year
            String veryShortDate = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMMyyyy");
            sVeryShortDateWithYearFormatter = new SimpleDateFormat(veryShortDate, Locale.getDefault());
        }
        return sVeryShortDateWithYearFormatter.format(date);
    }


    private static SimpleDateFormat sShortTimeDateFormatter;
    /**
     * Hours and minutes on a 24-hour clock, in the locale's layout, cached after the first call.
     */
    public static String formattedShortTime(Date date) {
        ParameterAssert(date);
        if (sShortTimeDateFormatter == null) {
            // D - threedigit day of the year, M - month digit, d - day in month digit (numeric), H - 24-hour hour of day, m - minute, s - second
            String shortTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HHmm");
            sShortTimeDateFormatter = new SimpleDateFormat(shortTime, Locale.getDefault());
        }

        return sShortTimeDateFormatter.format(date);
    }

    private static SimpleDateFormat sLongTimeDateFormatter;
    /**
     * As formattedShortTime, with seconds added.
     */
    public static String formattedLongTime(Date date) {
        ParameterAssert(date);
        if (sLongTimeDateFormatter == null) {
            // D - threedigit day of the year, M - month digit, d - day in month digit (numeric), H - 24-hour hour of day, m - minute, s - second
            String longTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HHmmss");
            sLongTimeDateFormatter = new SimpleDateFormat(longTime, Locale.getDefault());
        }

        return sLongTimeDateFormatter.format(date);
    }


    public static void ParameterAssert(Object param) {
        ParameterAssert(param, "Failed to pass ParameterAssert because value was null");
    }

    @SuppressWarnings("EmptyMethod")
    public static void ParameterAssert(Object param, String errorMessage) {
    }

    public static void Assert(boolean condition) {
        Assert(condition, "Failed to pass because value was false");
    }

    @SuppressWarnings("EmptyMethod")
    public static void Assert(boolean condition, String errorMessage) {
    }

    public static boolean isNull(Object o) { return o == null; } //TODO: Do we really need this?

    /**
     * These overloads treat null and zero-length alike, so callers need no separate null check.
     */
    public static boolean isNullOrEmpty(Collection<?> c) { return (c == null || c.isEmpty()); }
    public static boolean isNullOrEmpty(JSONArray a) { return (a == null || a.length() == 0); }
    public static boolean isNullOrEmpty(Map<?,?> m) { return (m == null || m.isEmpty()); }
    public static boolean isNullOrEmpty(Object[] a) { return (a == null || a.length == 0); }
    /**
     * Trims before measuring, so a string of only spaces counts as empty here, while
     * stringIsNullOrEmpty would return false for it.
     */
    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Null items are skipped, so the list never gains a null from this call.
     */
    public static <T> void addIfNonNull(@NonNull List<T> list, @Nullable T item) {
        if(item != null) {
            list.add(item);
        }
    }

    //TODO: Dont use this weirdness for conditional logic, just use normal programming
    public static <T> T isSetOr(T a, T b) { return isNull(a) ? b : a; }
    /**
     * Treats 0 as unset: isNonZeroOr(0, 5) gives 5, and isNonZeroOr(3, 5) gives 3.
     */
    public static int isNonZeroOr(int a, int b) { return (a == 0) ? b : a; }

    /**
     * If either side is null, the result is true only when both are null; otherwise it defers to
     * a.equals(b).
     */
    public static boolean nullAwareEquals(Object a, Object b) { return (a == null || b == null) ? (b == a) : a.equals(b); }
    /**
     * Like nullAwareEquals, except two nulls compare as false, so a match requires two non-null
     * equal values.
     */
    public static boolean nullFalseAwareEquals(Object a, Object b) { return (a != null && b != null && nullAwareEquals(a, b)); }

    /**
     * Accepts null and already-cancelled subscriptions, so callers can use it in teardown without
     * checking first.
     */
    public static void safeUnsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Strings are parsed as base 10, so a non-numeric string such as "12a" throws
     * NumberFormatException. Any type other than String or Integer, such as Long, gives null.
     */
    public static Integer convertToInteger(Object obj) {
        if (obj == null) return null;

        if (obj instanceof String) return Integer.valueOf((String)obj, 10);
        if (obj instanceof Integer) return (Integer)obj;

        return null;
    }

    /**
     * Set Display Home As Up Enabled
     * If support will use supportActionBar else regular actionBar
     *
     * @param displayShowHomeEnabled
     */
    @SuppressWarnings("JavadocReference")
    public static void setDisplayHomeAsUpEnabled(
            final boolean displayShowHomeEnabled, AppCompatActivity appCompatActivity) {
        // Prefers the support action bar. If there is none it tries the framework one, and if
        // neither exists the call does nothing.
        if (null != appCompatActivity.getSupportActionBar()) {
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(displayShowHomeEnabled);
        } else if (null != appCompatActivity.getActionBar()) {
            appCompatActivity.getActionBar().setDisplayHomeAsUpEnabled(displayShowHomeEnabled);
        }
    }

    /**
     * The separator is only written before the second and later items. For example, ["a","b","c"]
     * with ", " gives "a, b, c", and an empty collection gives "".
     */
    public static String joinString(Collection<String> collection, String separator) {
        StringBuilder builder = new StringBuilder();
        String joinString = "";
        for (String s : collection) {
            builder.append(joinString);
            builder.append(s);
            joinString = separator;
        }

        return builder.toString();
    }

    /**
     * From API 23 the drawable is resolved against the context's theme, so theme attributes in it
     * take effect; older versions use the theme-less overload.
     */
    public static Drawable getDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= 23) {
            drawable = context.getResources().getDrawable(drawableId, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(drawableId);
        }
        return drawable;
    }

    public static void showAlertWithMessage(final Activity activity, final String title, final String message) {
        showAlertWithMessage(activity, title, message, null);
    }

    /**
     * The dialog is built in a task posted to the main-thread scheduler, so this may be called
     * from any thread. Whether the activity is finishing or destroyed is checked when the task
     * runs, because it may have closed since the call.
     */
    public static void showAlertWithMessage(final Activity activity, final String title, final String message, final DialogInterface.OnDismissListener onDismissListener) {
        AndroidMainThreadScheduler.instance().createWorker().schedule(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) { // check to ensure activity isn't being torn down
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message).setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(dialogInterface -> {
                            // The wrapper is always installed, and passing a null listener is
                            // allowed.
                            if (onDismissListener != null) {
                                onDismissListener.onDismiss(dialogInterface);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Nested Maps and Lists are converted recursively, depth first, so the result holds JSONObject
     * and JSONArray values all the way down. Other values are stored unchanged.
     */
    public static JSONObject mapToJSON(Map<String, Object> map) {
        Map<String, Object> resultMap = new HashMap<>();

        for (String key : map.keySet()) {
            Object mapValue = map.get(key);
            if (mapValue instanceof Map) {
                mapValue = mapToJSON((Map)mapValue);
            } else if (mapValue instanceof List) {
                mapValue = listToJSON((List)mapValue);
            }

            resultMap.put(key, mapValue);
        }
        return new JSONObject(resultMap);
    }

    /**
     * Mirror of mapToJSON for lists: element order is kept, and nested containers are converted
     * through the same two methods.
     */
    public static JSONArray listToJSON(List<Object> list) {
        JSONArray result = new JSONArray();
        for (Object item : list) {
            if (item instanceof Map) {
                item = mapToJSON((Map)item);
            } else if (item instanceof List) {
                item = listToJSON((List)item);
            }

            result.put(item);
        }
        return result;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first. Masking with 0xFF stops
     * negative bytes from sign-extending, so byte -1 gives "FF" and 0x0A gives "0A".
     */
    public static String hexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * ByteBuffer is big-endian by default, so each int becomes 4 bytes, most significant first.
     * For example, {1, 256} gives 00 00 00 01 00 00 01 00.
     */
    public static byte[] intArrayToByteArray(int[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(array.length * 4);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(array);
        return byteBuffer.array();
    }

    /**
     * Each byte becomes one int in 0..255, so this does not reverse intArrayToByteArray. For
     * example, {-1, 16} gives {255, 16}.
     */
    public static int[] byteArrayToIntArray(byte[] array) {
        int[] ints = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            ints[i] = (array[i] & 0xFF);
        }
        return ints;
    }

    /**
     * Picks the package lookup call by API level: the flags-object overload from 33, signingInfo
     * from 28, and the older signatures field below that. NameNotFoundException is passed up to
     * the caller.
     */
    private static Signature[] getApplicationSignatures(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        if (Build.VERSION.SDK_INT >= 33) {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));

            return getSignatures(packageInfo);
        } else if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            return getSignatures(packageInfo);
        } else {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo.signatures;
        }
    }

    /**
     * With several signers, their current certificates are returned. With one signer, its
     * certificate history is returned, which includes earlier certificates kept through key
     * rotation. A missing signingInfo gives an empty array, which verifyApplicationSignature
     * treats as a failure.
     */
    private static Signature[] getSignatures(PackageInfo packageInfo) {
        if (packageInfo.signingInfo == null) {
            return new Signature[0];
        } else if (packageInfo.signingInfo.hasMultipleSigners()) {
            return packageInfo.signingInfo.getApkContentsSigners();
        } else {
            return packageInfo.signingInfo.getSigningCertificateHistory();
        }
    }

    /**
     * Compares the main looper with the calling thread's looper; a thread without a looper gets
     * null from myLooper, which does not match.
     */
    public static void verifyMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Assert(mainLooper == Looper.myLooper(), "Fatal error: this code is only safe to run on the main thread!");
    }

    // Calculate the deviation of the values
    public static double findDeviation(ArrayList<Double> vals) {
        double mean = findMean(vals);
        double var = 0;
        for(Double val : vals)
        {
            ParameterAssert(val);
            var += Math.pow(val - mean, 2);
        }

        return Math.sqrt(var/(vals.size()-1));
    }

    /**
     * Arithmetic mean. An empty list divides 0 by 0 and gives NaN, and a null element fails when
     * it is unboxed.
     */
    public static double findMean(ArrayList<Double> vals) {
        double total = 0;
        for(Double val : vals)
        {
            ParameterAssert(val);
            total += val;
        }

        return total / vals.size();
    }



    public static void verifyApplicationSignature(Context context) {
            // Signature(String) reads this hex text as the encoded certificate bytes that the
            // app's signature is compared against.
            String benchmarkSignatureString = "3082039b30820283a003020102020408717adc300d06092a864886f70d01010b0500307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c6167686572205365637572697479301e170d3136303430353036303632345a170d3431303333303036303632345a307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c616768657220536563757269747930820122300d06092a864886f70d01010105000382010f003082010a02820101008da7aa6e0e5524dfa5ed4f90a63641013ea0d4889106812387c8c50f1e3713b3658b614a4f036413760a62bcb6e71c32c952c900688fe1ee8ce7bacb677ee48645ecfefedefe3d8eaf6436f26d928327bf29a5c74eb19468ef3b42405dfeb794371ec969a46ccfc8047ebf2191094432529363b2002037eac26a304aff8ea1882389df4d60a3bc703bec636c1fcaa20a4814ec6eaa8f1c4dc33a3f5c676de5f4bdec05d0993b58cf3b1fcaa51dc0379a930a2aaad600b43c6ea874aad9b59c7b3ce8b0fb329e1ba4da05aa7640638e87ddcf05a709d77df44dbc3d0013a3be751318322bcf3a4e16b42e874586ed10c20f99b1cebb402168f05de22b8735f7650203010001a321301f301d0603551d0e041604149d27a91ca6e6c71f3c2581a884ba4fe0fcd55536300d06092a864886f70d01010b050003820101000b9ae3966932c83bf05ed9ffe5e39087dc00cb2de18f5989d3bb9d44c2013f255352153a4546b97f20c33aedf5d5ba091f7d05ed905ca828136dd80e7d274dddf7b3c8037a499013941d0245b9a10e092b6ada8f26f771d5eb9c093b1e4c15228ab89901fddcd98aa04b62f32f60118e379cb8d78acec378889fdcb5a0567084ad118ab46e002c706956e5786161a4f5461b4fc9b573d43e54878bfd4790465edde43e2bbdb23b93070ed076656df5d19ced731baf76fe64c909a1b85d71fdf4cb63fa795e265f1405a022befa016b9257f3a67de51fa269b5fac2dc8603bf510e3ebd246987b805c3635d0744772669d88bb31b06de18a410ed73ee19ec18c3";
            Signature benchmarkSignature = new Signature(benchmarkSignatureString);

            try {
                Signature[] applicationSignatures = Util.getApplicationSignatures(context);

                // An empty result counts as a failure, as does a first entry that differs from the
                // built-in certificate. Only index 0 is compared.
                if (applicationSignatures.length == 0) {
                    throw new FatalError("Application corrupt");
                }

                if (!benchmarkSignature.equals(applicationSignatures[0])) {
                    throw new FatalError("Application corrupt");
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new FatalError("Application corrupt");
            }

    }

    public static void verifyApplicationNotDebuggable(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // FLAG_DEBUGGABLE is a bit in info.flags, so it is tested with a mask; any other flags
        // being set does not affect the check.
        if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            throw new FatalError("Application corrupt");
        }
    }

    public static String getCurrentLocale(Context context) {
        // Before API 24 the single configuration locale is used; from 24 the first entry of the
        // locale list is used. Both are returned as Locale.toString(), for example "en_US".
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().locale.toString();
        } else{
            return context.getResources().getConfiguration().getLocales().get(0).toString();
        }
    }

    /**
     * A missing key gives null instead of opt's default. A JSON null is stored as JSONObject.NULL,
     * so it comes back as the text "null".
     */
    public static String optStringNullable(JSONObject object, String name) {
        Object opt = object.opt(name);

        return opt == null ? null : opt.toString();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // The keyboard is hidden for the window that owns this view, so the view must be
            // attached for its token to be valid.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * From API 33 the typed overload checks the stored value against clazz. Earlier versions use
     * the untyped call with an unchecked cast, and clazz is ignored there.
     */
    public static <T extends Parcelable> T getParcelableExtra(@NonNull Intent intent, @NonNull String name, @NonNull Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(name, clazz);
        } else {
            //noinspection deprecation
            return intent.getParcelableExtra(name);
        }
    }

    /**
     * Orders dotted server version strings. The constants follow Comparator's sign rule, so
     * instances can be passed to sort routines directly.
     */
    public static class ServerVersionComparator implements Comparator<String> {
        public static final int ORDERED_ASCENDING = -1;
        public static final int ORDERED_SAME = 0;
        public static final int ORDERED_DESCENDING = 1;

        //If o1 < o2 return -1
        //If o1 == o2 return 0
        //If o1 > o2 return 1
        //Eg Compare "2.37.724.0" with "2.39.0.0"
        @Override
        public int compare(String o1, String o2) {
            ParameterAssert(o1);
            ParameterAssert(o2);

            // Identical strings return early, before any splitting or number parsing.
            if (o1.equals(o2)) return ORDERED_SAME;

            String[] o1Split = o1.split("\\.");
            String[] o2Split = o2.split("\\.");

            if (o1Split.length < o2Split.length) return ORDERED_ASCENDING;
            if (o1Split.length > o2Split.length) return ORDERED_DESCENDING;

            Assert(o1Split.length == 4 && o2Split.length == 4);

            for (int i = 0; i < o1Split.length; i++) {
                int s1 = Integer.valueOf(o1Split[i]);
                int s2 = Integer.valueOf(o2Split[i]);

                if (s1 < s2) return ORDERED_ASCENDING;
                if (s1 > s2) return ORDERED_DESCENDING;
            }

            return ORDERED_SAME;
        }
    }
}
