/*
 * Asks the package manager whether apps are installed. getPackageInfo throws NameNotFoundException
 * for a package it does not know, and that becomes false. isSix15AppInstalled is true as soon as
 * any one of the SIX15_PACKAGES names is found.
 */
package com.renvevex.lime.zebracamera

import android.content.Context
import android.content.pm.PackageManager

object HudUtils {
    private val SIX15_PACKAGES = arrayOf("com.six15.launcher", "com.six15.st1_connect")

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isSix15AppInstalled(context: Context): Boolean {
        return SIX15_PACKAGES.any { isPackageInstalled(context, it) }
    }
}
