/*
 * Keeps at most one knowledge-overlay selection for a container. A touch or an explicit uid
 * request looks the overlay up in the QKO telestration model, and a match becomes the selected uid
 * plus a full-size SelectedKnowledgeView added to the container. Selecting also raises the
 * drawable's GSS z-index and holds a QKO telestration lock. dismissQkoSelection releases that
 * lock, clears the uid and removes the view, so each new selection dismisses the old one first.
 * updatePosition rebinds the existing view when the container geometry changes.
 */
package com.renvevex.lime.hlsdk.controllers.qko

import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ScreenPositionHolder
import com.renvevex.lime.hlsdk.views.knowledge.SelectedKnowledgeView

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Manages the lifecycle of QKO selection.
 *
 * Owns the [SelectedKnowledgeView] overlay lifecycle, telestration
 * hit-testing scoped to QKO overlays, and GSS z-index operations for
 * selected overlays.
 */
class QkoSelectionController(
    private val container: ConstraintLayout,
) {
    /**
     * Uid of the current selection, or null. It is the key used for unlocking, deleting and
     * repositioning.
     */
    private var selectedUid: String? = null
    /**
     * Overlay view currently added to the container for the selection; null when nothing is shown.
     */
    private var selectedView: SelectedKnowledgeView? = null

    fun getSelectedUid(): String? = selectedUid

    // --- Selection by UID ---

    /**
     * Selects the QKO with the given UID.
     * Finds the ScreenPositionHolder in the QKO telestration model and
     * reconstructs the UI overlay from it.
     */
    fun selectQkoByUid(uid: String, containerRect: Rect) {
        // Clears any previous selection and releases its lock before the lookup.
        dismissQkoSelection()
        val model = TelestrationManager.getInstance().telestrationModelQKO
        val drawable = model.getTelestrationById(uid)
        if (drawable is ScreenPositionHolder) {
            val screenPos = (drawable as ScreenPositionHolder).getScreenPosition(containerRect)
            if (screenPos != null) {
                onQkoSelected(screenPos)
            }
        }
        // The uid is recorded even when the drawable is missing or has no screen position. In that
        // case no view is shown and no lock or z-index change is made, but updatePosition still
        // looks the uid up.
        selectedUid = uid
    }

    // --- Touch handling ---

    /**
     * Process a touch event for QKO selection.
     * @return true if the event was consumed by a QKO hit
     */
    fun handleTouchEvent(event: MotionEvent, containerRect: Rect): Boolean {
        // Only the initial press is hit-tested; moves and releases return false without changing
        // the selection.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return false

        val model = TelestrationManager.getInstance().telestrationModelQKO
        val hit = model.hitTest(PointF(event.x, event.y), containerRect)
        // A hit on an overlay owned by another participant is treated like a miss and clears the
        // selection.
        if (hit != null && HLGssVideoManager.localParticipant.participantId == hit.owner) {
            EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_selected"))
            onQkoSelected(hit)
            return true
        }
        dismissQkoSelection()
        return false
    }

    /**
     * Update the selected QKO view position for the given container rect.
     */
    fun updatePosition(containerRect: Rect) {
        // Does nothing without a selection. If the drawable is gone or has no position, the view
        // keeps its last binding.
        val uid = selectedUid ?: return
        val model = TelestrationManager.getInstance().telestrationModelQKO
        val drawable = model.getTelestrationById(uid)
        if (drawable is ScreenPositionHolder) {
            val screenPos = (drawable as ScreenPositionHolder).getScreenPosition(containerRect)
            if (screenPos != null) {
                selectedView?.bindModel(screenPos)
            }
        }
    }

    // --- Private ---

    private fun onQkoSelected(selected: QkoSelectedModel) {
        Timber.d("onQkoSelected")
        // Dismissing first unlocks the previous uid and removes its view, so only one lock and one
        // overlay view exist at a time.
        dismissQkoSelection()
        selectedUid = selected.uid
        createSelectedQkoView(selected)
        raiseZIndex(selected)
    }

    private fun createSelectedQkoView(model: QkoSelectedModel) {
        Timber.d("createSelectedQkoView")
        val view = SelectedKnowledgeView(container.context)
        container.addView(view)
        view.setOnDeleteClickListener {
            Timber.d("Delete QKO: $selectedUid")
            EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_trash_can"))
            // The listener reads selectedUid when clicked, not the uid of the model the view was
            // built for. With no selection nothing is deleted and the view is only dismissed.
            selectedUid?.let { uid ->
                HLGssVideoManager.deleteQKO(uid)
                TelestrationManager.getInstance().telestrationModelQKO.removeTelestrationDrawableById(uid)
            }
            dismissQkoSelection()
        }

        // The cast relies on addView having given the view default ConstraintLayout params, so
        // this must come after addView.
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams = layoutParams

        view.bindModel(model)
        selectedView = view
    }

    private fun raiseZIndex(selected: QkoSelectedModel) {
        val telestrationManager = TelestrationManager.getInstance()
        val model = telestrationManager.telestrationModelQKO
        val drawable = model.getTelestrationById(selected.uid)
        if (drawable != null) {
            // Int.MAX_VALUE puts the selected drawable above every other drawable compared by
            // gssZIndex.
            drawable.gssZIndex = Int.MAX_VALUE
            model.invalidateOpenGLZIndex()
            // Locks the uid in the QKO lock manager and queues a z-index update command for it;
            // the lock is held until dismissQkoSelection unlocks it.
            val lockTelestration = HLGssVideoManager.lockManagerQKO.lockTelestration(selected.uid)
            lockTelestration.addOperation(
                TelestrationCommandGenerator.updateZIndex(TelestrationType.OVERLAY_IMAGES, selected.uid),
                TelestrationQueue.OperationType.REPLACE,
            )
        }
    }

    /**
     * Public teardown. With nothing selected both steps do nothing, so it may be called
     * repeatedly.
     */
    fun dismissQkoSelection() {
        Timber.d("dismissQkoSelection")
        selectedUid?.let { uid ->
            HLGssVideoManager.lockManagerQKO.unlockTelestration(uid)
        }
        selectedUid = null
        selectedView?.let { view ->
            container.removeView(view)
            selectedView = null
        }
    }
}
