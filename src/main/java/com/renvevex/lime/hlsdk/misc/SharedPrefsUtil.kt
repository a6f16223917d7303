/*
 * Names the keys the SDK stores in one private SharedPreferences file and wraps that file in typed
 * read, save and remove helpers. Every helper opens the file by SHARED_PREFERENCES_KEY, so all
 * keys share one namespace, and the same key saved with two types overwrites the earlier value.
 * Writes go through apply(), which updates the in-memory values at once and writes them to disk
 * asynchronously, so nothing is returned on failure. clearSharedPrefs removes or resets a fixed
 * set of user and session keys, and any key it does not list, such as username or host settings,
 * keeps its value.
 */
package com.renvevex.lime.hlsdk.misc

import android.content.Context
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

class SharedPrefsUtil {
    companion object {
        /**
         * Android shared preferences file name for all SDK settings.
         */
        const val SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY"

        /**
         * These strings are the actual keys in the preferences file, so changing one leaves any
         * value already saved under the old string unreadable through the new one.
         */
        const val SHARED_PREFS_AUTOLOGIN = "pref_autologin"
        const val SHARED_PREFS_SAVEPASSWORD = "pref_savepass"
        const val SHARED_PREFS_USERNAME = "pref_username"
        const val SHARED_PREFS_PASSWORD = "pref_password"
        const val SHARED_PREFS_REFRESH_TOKEN = "pref_refreshToken"
        const val SHARED_PREFS_CACHED_REFRESH_TOKEN = "hl_cached_refresh_token"
        const val SHARED_PREFS_USE_ONE_TIME_USE_LINK ="pref_use_one_time_use_link"
        const val SHARED_PREFS_PUSH_ID = "pref_push_id"
        const val SHARED_PREFS_ENTERPRISE_COLOR_CACHE = "pref_enterpriseColorCache"
        const val PROPERTY_REG_ID = "registration_id"
        const val SHARED_PREFS_FIRSTLAUNCH = "pref_firstLauch"
        const val SHARED_PREFS_HAS_EXCHANGED_TOKEN = "has_user_exchanged_token"

        const val SHARED_PREFS_IN_ENTERPRISE = "pref_in_enterprise"
        const val SHARED_PREFS_USERROLE = "pref_userRole"
        const val SHARED_PREFS_OAUTH_K_VALUE = "pref_oauth_k_value"
        const val SHARED_PREFS_CURRENT_USER_ID = "pref_current_user_id"
        const val SHARED_PREFS_CURRENT_USER = "hl_current_user"
        const val SHARED_PREFS_USER_PERMISSIONS = "hl_current_user_permissions"
        const val SHARED_PREFS_SAVED_WORKSPACE_ID = "workspace_id"
        const val SHARED_PREFS_BALLYHOO_HOST = "hl.ballyhoo_host"
        const val SHARED_PREFS_BALLYHOO_HOST_PORT = "hl.ballyhoo_host_port"
        const val SHARED_PREFS_FERMATA_HOST = "hl.fermata_host"
        const val SHARED_PREFS_HAS_SEEN_WELCOME_TUTORIAL_VERSION = "hl.has_seen_welcome_tutorial_version"

        const val SHARED_PREFS_VERSION_FILE = "hl_version_file"

        const val SHARED_PREFS_LAST_VERSION_DOWNLOAD_TIME = "hl_last_version_download_time"

        const val SHARED_PREFS_HL_DATA_CENTER = "hl_data_center"
        const val SHARED_PREFS_HL_SWITCH_DATACENTER = "hl_switch_datacenter"

        const val SHARED_PREFS_BRANDING_ENTERPRISE_COLOR = "branding_enterprise_color"
        const val SHARED_PREFS_BRANDING_PRODUCT_NAME = "branding_product_name"
        const val SHARED_PREFS_SHOW_PERSONAL = "shared_prefs_show_personal"
        const val SHARED_PREFS_SHOW_DIRECTORY = "shared_prefs_show_directory"

        /**
         * getInt throws ClassCastException if the key holds a non-int value; unlike the Boolean
         * reader, this one does not catch it.
         */
        fun readSharedSetting(context: Context, settingName: String?, defaultValue: Int): Int {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return sharedPref.getInt(settingName, defaultValue)
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Int) {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putInt(settingName, settingValue)
            // apply() returns before the value reaches disk, but a read right after it already
            // sees the new value.
            editor.apply()
        }

        fun readSharedSetting(context: Context, settingName: String?, defaultValue: Long): Long {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return sharedPref.getLong(settingName, defaultValue)
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Long) {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putLong(settingName, settingValue)
            editor.apply()
        }

        /**
         * With a null default, a missing key returns null.
         */
        fun readSharedSetting(context: Context, settingName: String?, defaultValue: String?): String? {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return sharedPref.getString(settingName, defaultValue)
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: String?) {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putString(settingName, settingValue)
            editor.apply()
        }

        /**
         * Only this reader recovers from a type mismatch. For example, if the key holds the String
         * "true", getBoolean throws, defaultValue is returned and the key is deleted, so later
         * reads also get the default until a Boolean is saved.
         */
        fun readSharedSetting(
            context: Context,
            settingName: String?,
            defaultValue: Boolean
        ): Boolean {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            var retBool: Boolean
            try {
                retBool = sharedPref.getBoolean(settingName, defaultValue)
            } catch (e: ClassCastException) {
                retBool = defaultValue
                wipeSharedSetting(context, settingName)
            }
            return retBool
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Boolean) {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putBoolean(settingName, settingValue)
            editor.apply()
        }

        fun clearSharedPrefs(context: Context) {
            // Autologin is written as false rather than removed, so a later read with a default of
            // true still returns false.
            saveSharedSetting(context, SHARED_PREFS_AUTOLOGIN, false)
            wipeSharedSetting(context, SHARED_PREFS_SAVED_WORKSPACE_ID)
            wipeSharedSetting(context, SHARED_PREFS_CURRENT_USER_ID)
            wipeSharedSetting(context, SHARED_PREFS_USERROLE)
            wipeSharedSetting(context, SHARED_PREFS_IN_ENTERPRISE)
            // With the key removed, the next read gets whatever default its caller passes.
            wipeSharedSetting(context, SHARED_PREFS_FIRSTLAUNCH)
            //Reset enterprise color to default
            wipeSharedSetting(context, SHARED_PREFS_ENTERPRISE_COLOR_CACHE)
            wipeSharedSetting(context, PROPERTY_REG_ID)
            // Besides the stored keys, this also resets the main colour and app name held by
            // ThemeManager; what the null arguments do is decided there.
            ThemeManager.getInstance().setMainColor(context, null, false)
            ThemeManager.getInstance().setAppName(context, null)
            // Only this refresh token key is removed; SHARED_PREFS_CACHED_REFRESH_TOKEN is not in
            // this list and keeps its value.
            wipeSharedSetting(context, SHARED_PREFS_REFRESH_TOKEN)
            wipeSharedSetting(context, SHARED_PREFS_HL_DATA_CENTER)

            wipeSharedSetting(context, SHARED_PREFS_CURRENT_USER)
            wipeSharedSetting(context, SHARED_PREFS_USER_PERMISSIONS)

        }

        /**
         * Removing a key that is absent changes nothing, and like the saves, the removal reaches
         * disk asynchronously through apply().
         */
        fun wipeSharedSetting(context: Context, settingName: String?) {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.remove(settingName)
            editor.apply()
        }
    }
}
