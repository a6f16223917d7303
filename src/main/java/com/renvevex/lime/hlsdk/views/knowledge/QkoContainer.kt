/*
 * A ConstraintLayout that hands selection, repositioning and touch handling to a
 * QkoSelectionController, passing its own bounds each time. Touches go to the controller only
 * while qkoPointerSelected is true, and clearing that flag dismisses the current selection.
 */
package com.renvevex.lime.hlsdk.views.knowledge

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectionController

class QkoContainer(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    val qkoController = QkoSelectionController(this)

    var qkoPointerSelected: Boolean = false
        set(value) {
            field = value
            // Every write of false dismisses, even if the flag was already false.
            if (!value) {
                qkoController.dismissQkoSelection()
            }
        }

    fun selectByUid(uid: String) {
        val selectionRect = getScreenRect()
        qkoController.selectQkoByUid(uid, selectionRect)
    }

    fun refreshQko() {
        val selectionRect = getScreenRect()
        qkoController.updatePosition(selectionRect)
    }

    /**
     * Uses local coordinates, so a 1080x600 view gives Rect(0, 0, 1080, 600) wherever it sits on
     * screen.
     */
    private fun getScreenRect(): Rect = Rect(0, 0, width, height)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (qkoPointerSelected) {
            val selectionRect = getScreenRect()
            return qkoController.handleTouchEvent(event, selectionRect)
        }
        return super.onTouchEvent(event)
    }
}
