/*
 * Static Android helpers: bitmap recolouring, colour and dp resolution, drawable tinting, reading
 * the subject of a dot-separated token, device id and network queries, a help link built from the
 * stored data-center setting, an MD5 hex string, a simple OK dialog and loose user-id comparison.
 * resolveColor and getAccentColor work together so that tintDrawable accepts either a colour value
 * or a resource or attribute id.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.lime.hlsdk.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    public static void replacePixelColor(int subjectColor, int replacementColor, Bitmap bitmap){
        // Reads the whole bitmap into one width*height array of ARGB ints and writes it back in
        // one call; setPixels needs a mutable bitmap. Matching is exact on the full int, alpha
        // included, so 0xFF000000 matches opaque black but not 0x80000000.
        int[] allPixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(allPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for(int i = 0; i < allPixels.length; i++) {
            if(allPixels[i] == subjectColor) {
                allPixels[i] = replacementColor;
            }
        }

        bitmap.setPixels(allPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * color may be a resource id, an attribute id or an already resolved colour value, and the
     * method returns a colour value in every case.
     */
    public static int resolveColor(Context context, int color){
        //R.attr.colorAccent and R.color.accentColor ask for the theme's accent color
        if (color == R.attr.colorAccent || color == R.color.accentColor) {
            color = getAccentColor(context);
        } else {
            // getColor throws when color is not a colour resource id, and the input is then
            // returned unchanged, so 0xFFFF0000 passed in comes back as 0xFFFF0000.
            try {
                //Use standard resolver
                color = ContextCompat.getColor(context, color);
            } catch (Exception e){
                //Probably was already the resolved color value - use it as-is
            }
        }

        return color;
    }

    public static String decodeUserId(String token){

        if (TextUtils.isEmpty(token)) return "";

        // Takes the second dot-separated segment, base64url-decodes it and reads its "sub" field.
        // A null or empty token, or JSON without "sub", yields "".
        String secretKey = token.split("\\.")[1];

        String paddedSubject = new String(Base64.decode(secretKey, Base64.URL_SAFE));

        try {
            JSONObject jsonObject = new JSONObject(paddedSubject);
            return jsonObject.getString("sub");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

    }

    public static int getAccentColor(Context context){
        TypedValue typedValue = new TypedValue();
        // getColor falls back to 0 when the attribute has no colour, and the TypedArray must be
        // recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.colorAccent });
        int color = typedArray.getColor(0, 0);

        typedArray.recycle();

        return color;
    }

    public static String getDeviceId(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static int getDpUnits(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels and rounds up: 10dp at density 1.5 is 15px, and 1dp at 1.5 becomes
        // 2px.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static Uri getHelpSpaceUrlFromPartial(Context context, String partialUrl){
        if(TextUtils.isEmpty(partialUrl))
            return Uri.EMPTY;

        // Drops the first character, so "/faq" becomes the path segment "faq".
        String partialUrlDemanded = partialUrl.substring(1);
        String dataCenterLabel = SharedPrefsUtil
                .Companion
                .readSharedSetting(
                        context.getApplicationContext(),
                        "hl_data_center",
                        Environment.DEFAULT_DATACENTER.getLabel());
        // The stored label is used as an exact map key, unlike the case-insensitive
        // getDataCenterFromLabel, so it must be "proda" or "eu1" for a host to be found.
        String baseUrl = Environment.ENVIRONMENT_CONFIG
                .get(dataCenterLabel)
                .get(Environment.APP_LINK_HOST);
        return new Uri.Builder()
                .scheme("https")
                .authority(baseUrl)
                .appendPath(partialUrlDemanded)
                .build();
    }

    public static String getNetworkType(ConnectivityManager cm) {
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            //Ensures the network is not null before querying it's capabilities.
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular
                    // transport gives "WIFI". A null manager, no active network or missing
                    // capabilities all give "ERROR".
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "WIFI";
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "CELLULAR";
                    } else {
                        return "UNKNOWN";
                    }
                }
            }
        }

        return "ERROR";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        // Needs only at least one character on each side of an @: "a@b" passes, while "@b" and
        // "a@" fail. emailAddress must not be null.
        return emailAddress.matches("^.+@.+$");
    }

    public static Drawable tintDrawable(Context context, int drawableId, int color){
        Drawable toBeTintedDrawable = ContextCompat.getDrawable(context, drawableId);
        // Returns null when drawableId does not resolve. The colour goes through resolveColor, so
        // an accent id tints with the theme accent.
        if(toBeTintedDrawable != null){
            DrawableCompat.setTint(toBeTintedDrawable, Util.resolveColor(context, color));
            return DrawableCompat.unwrap(toBeTintedDrawable);
        }
        return null;
    }

    public static String md5Convert(String input){
        String md5 = "";
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xFF widens the signed byte to 0..255, so negative bytes don't print with
                // an ffffff prefix.
                sb.append(Integer.toHexString(b & 0xFF));
            }
            md5 = sb.toString();
        }
        catch(NoSuchAlgorithmException e){
            // If MD5 is unavailable the exception is logged and the empty initial value is
            // returned.
            e.printStackTrace();
        }
        return md5;
    }

    public static void showAlertDialog(String title, String message, Context context) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                context.getResources().getString(android.R.string.ok),
                (dialog1, which) -> {
                    // The OK button only dismisses the dialog; nothing is reported back to the
                    // caller.
                    dialog.dismiss();
                });
        dialog.show();
    }

    /**
     * When either side is a String, the other is compared through toString, so "42" equals Integer
     * 42. A String against null is false, and two nulls are equal through the reference check.
     */
    public static boolean userIdsAreEqual(Object userId1, Object userId2){
        //Extremely common scenario
        if((userId1 instanceof String)) {
            if ((userId2 == null)) return false;
            return userId1.equals(userId2.toString()); //Compare string value
        } else if((userId2 instanceof String)){
            if ((userId1 == null)) return false;
            return userId2.equals(userId1.toString()); //Compare string value
        } else { //Do exact reference and value comparisons
            return (userId1 == userId2 || (userId1 != null && userId1.equals(userId2)));
        }
    }

}
