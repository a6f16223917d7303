/*
 * Static checks of runtime permission state, plus helpers that read the result arrays of a
 * permission request. Most check methods compare ActivityCompat.checkSelfPermission for one
 * permission with PERMISSION_GRANTED. The combined method ANDs the camera and microphone checks.
 * The Bluetooth check reports granted below Android 12. verifyPermissions and
 * getGrantedPermissions take the grant array delivered with a request result.
 */
package com.renvevex.lime.hlsdk.misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    public static boolean checkCameraMicrophonePermissions(Context context) {

        // The && short-circuits, so the microphone is not queried when the camera is denied; the
        // result is the same either way.
        return checkCameraPermission(context) && checkMicrophonePermission(context);

    }

    public static boolean checkCameraPermission(Context context) {

        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

    }

    public static boolean checkMicrophonePermission(Context context) {

        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

    }

    public static boolean checkStoragePermissions(Context context) {

        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    public static boolean checkReadPhoneStatePermission(Context context) {

        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Before Android 12, BLUETOOTH_CONNECT permission is automatically granted
     * after manifest declaration.
     * @param context activity or fragment context depending on calling place
     * @return permission status
     */
    public static boolean checkBluetoothConnectPermission(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;

        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

    }

    public static boolean verifyPermissions(int[] grantResults) {

        // At least one result must be checked.
        if(grantResults.length < 1){
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;

    }

    public static List<String> getGrantedPermissions(String[] permissions, int[] grantResults){

        List<String> grantedPermissionList = new ArrayList<>();

        if(grantResults.length < 1) {
            return grantedPermissionList;
        }

        // Pairs permissions and results by index: permissions {CAMERA, RECORD_AUDIO} with results
        // {GRANTED, DENIED} give [CAMERA]. If grantResults is longer than permissions, a granted
        // extra index throws ArrayIndexOutOfBoundsException, a subclass of the caught
        // IndexOutOfBoundsException, so it is logged and skipped.
        for(int i = 0; i < grantResults.length; i++){
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                try {
                    grantedPermissionList.add(permissions[i]);
                } catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        }

        return grantedPermissionList;

    }

}
