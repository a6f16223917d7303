/*
 * Builds a missing-permissions alert that outside touches cannot dismiss. Its message resource
 * comes from the arguments. OK closes the alert and Settings opens this app's system details page.
 * Create it through newInstance or FACTORY.create so that ARG_TITLE is set.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import timber.log.Timber

class PermissionsDialogFragment : HLDialogFragment() {

    companion object {
        const val TAG_PERMISSIONS = "in_call_permissions"
        const val ARG_TITLE = "title"

        fun newInstance(titleResId: Int): PermissionsDialogFragment {
            return PermissionsDialogFragment().apply {
                arguments = Bundle().apply { putInt(ARG_TITLE, titleResId) }
            }
        }
    }

    object FACTORY {
        fun create(titleResId: Int) = newInstance(titleResId)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.missing_permissions)
            .setMessage(
                arguments?.getInt(ARG_TITLE)
                    ?: R.string.no_camera_and_microphone_detected
            )
            .setNegativeButton(android.R.string.ok, null)
            .setPositiveButton(R.string.settings) { _, _ ->
                openAppSettings()
            }
            .create()

        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun openAppSettings() {
        Timber.d("openPermissionsSettings")
        Intent().run {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A package URI with this app's own package name makes the settings screen open on
            // this app's details.
            data = Uri.fromParts("package", requireContext().packageName, null)
            // Starts the settings page as a new task, separate from the call's task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(this)
        }
    }
}
