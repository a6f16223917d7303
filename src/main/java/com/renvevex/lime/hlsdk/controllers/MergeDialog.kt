/*
 * Builds a Material alert dialog with a dropdown for picking one of the hosting activity's
 * options. The host activity must implement OptionsListener, imported here as MergeDialogOwner,
 * which supplies the options and selected index, receives selection changes and is told when the
 * dialog closes. Button presses go to an HLDialogListener, taken from the context in onAttach or
 * set through setListener.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.OptionsListener as MergeDialogOwner
import com.renvevex.lime.hlsdk.databinding.MergeDialogLayoutBinding
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import timber.log.Timber

class MergeDialog: HLDialogFragment(), DialogInterface.OnClickListener {

    companion object {
        const val MERGE_TAG = "merge"
    }

    /**
     * Receives button presses; while null, a press only closes the dialog.
     */
    private var listener2: HLDialogListener? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mergeBuilder = MaterialAlertDialogBuilder(requireContext())

        // Inflated without a parent because the builder attaches the root layout as the dialog's
        // content.
        val mergeDialogBinding = MergeDialogLayoutBinding.inflate(LayoutInflater.from(context), null, false)

        mergeBuilder.setView(mergeDialogBinding.rootLayout)

        // Zero top and bottom insets let the background span the dialog's full height.
        mergeBuilder.setBackgroundInsetTop(0)
        mergeBuilder.setBackgroundInsetBottom(0)
        (((mergeDialogBinding.menu.editText as MaterialAutoCompleteTextView))).
        setText((activity as MergeDialogOwner).getOptions()[(activity as MergeDialogOwner).getSelectedIndex()])
        (mergeDialogBinding.menu.editText as MaterialAutoCompleteTextView).setSimpleItems((activity as MergeDialogOwner).getOptions())
        (mergeDialogBinding.menu.editText as MaterialAutoCompleteTextView).let {
            // The field starts with getOptions()[getSelectedIndex()], so the index must lie within
            // the options or the lookup throws; each tapped position is written straight back to
            // the host.
            it.setOnItemClickListener {
                    _, _, position, _ ->
                (activity as MergeDialogOwner).setSelectedIndex(position)
            }
        }

        val dialog = mergeBuilder
            .setTitle(R.string.merge_dialog_title)
            .setPositiveButton(R.string.merge_positive_button) {
                    _, _ -> listener2?.onPositiveClick(this)
            }.setNegativeButton(android.R.string.cancel) {
                    _, _ -> listener2?.onNegativeClick(this)
            }.create()

        return dialog
    }

    fun setListener(listener: HLDialogListener?) {
        listener2 = listener
    }

    fun getListener(): HLDialogListener? {
        return listener2
    }

    /**
     * A listener set earlier is replaced when the context implements HLDialogListener; otherwise
     * the failed cast is only logged and the earlier listener stays.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener2 = context as HLDialogListener
        } catch (e: ClassCastException) {
            Timber.e(e, "%s must implement HLDialogListener", context.toString())
        }
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }

    /**
     * Also runs after a cancel or either button, so the host hears of every close.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as MergeDialogOwner).onDismiss()
    }
}
