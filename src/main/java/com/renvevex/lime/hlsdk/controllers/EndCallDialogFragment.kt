/*
 * Shows a hang-up confirmation whose buttons depend on the co-host flag from the activity-scoped
 * CoHostViewModel. For a co-host, positive leaves (onHold), negative ends the call for all
 * (onStop2) and neutral cancels. Otherwise positive exits (onStart2), negative cancels and neutral
 * is hidden. The dialog is built once, kept in step by observing the flag, and each dismissal
 * reports onDismiss.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.miniview.MiniCallViewHolder

internal class EndCallDialogFragment(listener: ControlsListener?) : DialogFragment() {
    // The system recreates the dialog with no listener: it then answers its activity, or hangs up
    // as the mini call view's dialog does.
    constructor() : this(null)

    /**
     * Resolved on first use: the constructor listener, else the activity if it implements
     * ControlsListener, else a MiniCallViewHolder hangup listener wrapping the activity.
     */
    val listener: ControlsListener by lazy {
        listener ?: requireActivity().let { it as? ControlsListener ?: MiniCallViewHolder.HangupDialogListener(it) }
    }
    lateinit var viewModel: CoHostViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the activity, so the fragment reads the same instance the activity and its
        // other fragments get.
        viewModel = ViewModelProvider(requireActivity())[CoHostViewModel::class.java]
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setMessage(R.string.CONFIRM_HANGUP)
        builder.setPositiveButton(
            if (viewModel.coHost.value == true) R.string.hangup_menu_leave_call else R.string.hangup_menu_exit
        ) { dialog, which ->
            onPositiveButtonClicked(dialog, which)
        }
        builder.setNegativeButton(
            if (viewModel.coHost.value == true) R.string.hangup_menu_end_call_for_all else android.R.string.cancel
        ) { dialog, which ->
            onNegativeButtonClicked(dialog, which)
        }
        builder.setNeutralButton(android.R.string.cancel) { dialog, which -> onNeutralButtonClicked(dialog, which) }
        // updateButtons and onDialogShown both use alertDialog, so it is assigned before the show
        // listener and observer are attached.
        alertDialog = builder.create()
        // AlertDialog buttons exist only once the dialog is shown, so the neutral button's first
        // visibility is set here.
        alertDialog.setOnShowListener { dialog -> onDialogShown(dialog) }

        viewModel.coHost.observe(this) {
            updateButtons(it)
        }
        return alertDialog
    }

    private fun onPositiveButtonClicked(dialog: DialogInterface?, which: Int) {
        if (viewModel.coHost.value == true) {
            listener.onHold()
        } else {
            listener.onStart2()
        }
    }

    /**
     * For a user who is not a co-host this is the Cancel button, so it calls onRetry just as the
     * neutral button does.
     */
    private fun onNegativeButtonClicked(dialog: DialogInterface?, which: Int) {
        if (viewModel.coHost.value == true) {
            listener.onStop2()
        } else {
            listener.onRetry()
        }
    }

    private fun onNeutralButtonClicked(dialog: DialogInterface?, which: Int) {
        listener.onRetry()
    }

    private fun onDialogShown(dialog: DialogInterface) {
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility = if (viewModel.coHost.value == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private lateinit var alertDialog: AlertDialog

    fun updateButtons(coHost: Boolean) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).text =
            getString(if (coHost) R.string.hangup_menu_leave_call else R.string.hangup_menu_exit)
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).text =
            getString(if (coHost) R.string.hangup_menu_end_call_for_all else android.R.string.cancel)
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility = if (coHost) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Runs on every dismissal, including the one after a button click, so listener.onDismiss
     * follows any button callback.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener.onDismiss()
    }

    companion object {
        const val TAG = "endcall_tag"
    }
}
