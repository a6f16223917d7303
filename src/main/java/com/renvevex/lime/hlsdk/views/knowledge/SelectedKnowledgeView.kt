/*
 * Shows the selected knowledge overlay as a bordered frame with a delete icon and two resize dots,
 * and turns drags, pinches and dot drags into moves and scales of that overlay. Each gesture looks
 * up the TelestrationDrawableKnowledge whose uid matches the bound model, applies translate or
 * scaleWithDelta with the view's bounds, and enqueues a REPLACE pose command on that uid's QKO
 * lock session. Z-index commands are enqueued the same way. Gestures publish nothing until
 * bindModel has set a model, and handles are placed in a posted call after the frame's layout
 * params change. Start and end analytics events go to the default EventBus.
 */
package com.renvevex.lime.hlsdk.views.knowledge

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableKnowledge
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue
import org.greenrobot.eventbus.EventBus

class SelectedKnowledgeView constructor(context: Context) : FrameLayout(context) {

    /**
     * Dimensions are read lazily from resources on first use; dotHalfSize is half the dot size so
     * each dot's centre lands on a frame corner.
     */
    private val deleteIconSize by lazy { context.resources.getDimension(R.dimen.qko_select_overlay_delete_size) }
    private val deleteIconMargin by lazy { context.resources.getDimension(R.dimen.qko_select_overlay_delete_margin) }
    private val dotHalfSize by lazy { context.resources.getDimension(R.dimen.qko_select_overlay_resize_dot_size) / 2 }

    /**
     * A new Rect is built on each access from the current size, so it is empty before layout;
     * translate and scaleWithDelta receive it as the screen bounds.
     */
    private val screenRect get() = Rect(0, 0, width, height)

    /**
     * These getters call findViewById on every access and rely on the layout inflated in init.
     */
    private val deleteOverlay: View get() = findViewById(R.id.delete_overlay)
    private val frameBorder: FrameLayout get() = findViewById(R.id.selected_qko_frame)
    private val resizeDotBottom: View get() = findViewById(R.id.resize_dot_bottom)
    private val resizeDotTop: View get() = findViewById(R.id.resize_dot_top)

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scalingFactor = detector.scaleFactor

            scaleBy(scalingFactor)

            return true
        }

        // Shared by pinch and resize-dot scaling. A non-null result from scaleWithDelta rebinds
        // the frame and handles, but the pose is sent whether or not one is returned, and
        // commitZIndex runs even with no model.
        fun scaleBy(scalingFactor: Float) {
            model?.let {
                // Get the knowledge overlay, apply the delta and publish the pose.
                val telestrationModel =(TelestrationManager.getInstance().telestrationModelQKO.getTelestrationById(it.uid))
                (telestrationModel as? TelestrationDrawableKnowledge)?.let {
                    // Transformed model. Sync setup with broker
                    it.scaleWithDelta(scalingFactor, screenRect)?.let { scaled -> bindModel(scaled) }
                    // Send the pose of the knowledge overlay
                    updateKnowledgePose(it)
                }
            }

            // Send the z ordering
            commitZIndex()
        }
    }

    private val scaleDetector = ScaleGestureDetector(context, scaleListener)

    /**
     * Set by bindModel; while null, drags still move the views locally but no pose is published.
     */
    var model: QkoSelectedModel? = null

    /**
     * Inflation must come before setupTouchListeners, because the listeners are attached through
     * the findViewById getters, which need the inflated children.
     */
    init {
        id = View.generateViewId()
        View.inflate(context, R.layout.qko_selected_view, this)

        setupTouchListeners()
    }

    /**
     * The float pose is converted to a Double array for the command and enqueued on the session
     * that the QKO lock manager holds for this uid.
     */
    fun updateKnowledgePose(knowledge: TelestrationDrawableKnowledge) {
        TelestrationCommandGenerator.updatePose(
                TelestrationType.OVERLAY_IMAGES,
                knowledge.uid,
                knowledge.pose.map { it.toDouble() }.toTypedArray()).let {
            val currentStatus = HLGssVideoManager.lockManagerQKO.getSession(knowledge.uid)
            currentStatus.enqueue(it, TelestrationQueue.OperationType.REPLACE)
        }
    }

    fun commitZIndex() {
        model?.let {
            val currentStatus = HLGssVideoManager.lockManagerQKO.getSession(it.uid)
            currentStatus.enqueue(TelestrationCommandGenerator.updateZIndex(TelestrationType.OVERLAY_IMAGES, it.uid),
                    TelestrationQueue.OperationType.REPLACE)
        }
    }

    /**
     * Frame size comes from the model rectangle, truncated to whole pixels; for example, left 100
     * and right 300 give width 200.
     */
    fun bindModel(model: QkoSelectedModel) {
        this.model = model
        (frameBorder.layoutParams as FrameLayout.LayoutParams).apply {
            width = (model.position.right - model.position.left).toInt()
            height = (model.position.bottom - model.position.top).toInt()

            // But position X & Y of the layout
            frameBorder.x = model.position.left
            frameBorder.y = model.position.top

            frameBorder.layoutParams = this
        }

        // Afterwards, position the rest of the pieces
        post { positionHandles(model) }
    }

    /**
     * Placement uses only the model rectangle, not the frame's measured bounds, so any rectangle
     * gives the same handle layout.
     */
    private fun positionHandles(model: QkoSelectedModel) {
        val centerX = model.position.centerX()

        // Position the trash icon in the center and above
        deleteOverlay.x = centerX - deleteIconSize / 2 + deleteIconMargin / 2
        deleteOverlay.y = model.position.top - deleteIconSize - deleteIconMargin

        // Position the resize dots at the corners at the bottom with proper margin
        resizeDotBottom.x = model.position.left - dotHalfSize
        resizeDotBottom.y = model.position.bottom - dotHalfSize

        // Position the resize dot for the RH dot
        resizeDotTop.x = model.position.right - dotHalfSize
        resizeDotTop.y = model.position.top - dotHalfSize
    }

    fun setupTouchListeners() {
        // Make it moveable around
        frameBorder.setOnTouchListener(object : View.OnTouchListener {
            // These values live in the listener and persist between events of one gesture; scaling
            // is set on a second finger and cleared on up or cancel.
            var offsetX = 0f
            var offsetY = 0f
            var scaling = false
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Scale if necessary
                scaleDetector.onTouchEvent(event)

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_moved", "start"))
                        // Keeps the parent from intercepting the rest of the gesture so the drag
                        // is not taken over mid-move.
                        v.parent.requestDisallowInterceptTouchEvent(true)

                        // Record the origin in raw coordinates
                        offsetX = v.x - event.rawX
                        offsetY = v.y - event.rawY

                        // commit the z ordering
                        commitZIndex()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // if we scale, do nothing
                        if (scaling) {
                            return true
                        }

                        // Move the frame
                        moveTo(event.rawX + offsetX, event.rawY + offsetY)
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_moved", "end"))
                        if (scaling) {
                            EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "end"))
                        }

                        scaling = false
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }

                    // A second finger marks the gesture as a pinch until the gesture ends.
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "start"))
                        scaling = true
                    }
                }
                return true
            }

            // Handles are shifted by the same delta as the frame rather than recomputed, and the
            // telestration model gets both old and new frame positions.
            fun moveTo(x: Float, y: Float) {
                val oldPosition = PointF(frameBorder.x, frameBorder.y)
                val newPosition = PointF(x, y)

                frameBorder.x = x
                frameBorder.y = y

                val xdelta = newPosition.x - oldPosition.x
                val ydelta = newPosition.y - oldPosition.y

                // Move the center, edges, and items as necessary
                deleteOverlay.x += xdelta
                deleteOverlay.y += ydelta
                resizeDotTop.x += xdelta
                resizeDotTop.y += ydelta
                resizeDotBottom.x += xdelta
                resizeDotBottom.y += ydelta

                // Update the pose and send it
                model?.let {
                    (TelestrationManager.getInstance().telestrationModelQKO.getTelestrationById(it.uid) as? TelestrationDrawableKnowledge)?.let { tele ->
                        // Apply the deltas

                        tele.translate(oldPosition, newPosition, screenRect)

                        updateKnowledgePose(tele)
                    }
                }
            }
        })

        // Checker validate that the resize point is on the right side
        val topDotValidator: (PointF, PointF) -> Boolean = { centerPoint, candidatePoint ->
            candidatePoint.x > centerPoint.x && candidatePoint.y < centerPoint.y
        }

        // Make the resize dot resizable
        resizeDotTop.setOnTouchListener(ResizeDotTouchListener(topDotValidator))

        // Checker validate that the resize point is on the right side
        val bottomDotValidator: (PointF, PointF) -> Boolean = { centerPoint, candidatePoint ->
            candidatePoint.x < centerPoint.x && candidatePoint.y > centerPoint.y
        }

        // The validators use screen coordinates where y grows downward: the top dot scales only
        // while the finger is right of and above the frame centre, and the bottom dot only while
        // it is left of and below it.
        resizeDotBottom.setOnTouchListener(ResizeDotTouchListener(bottomDotValidator))
    }

    fun setOnDeleteClickListener(listener: View.OnClickListener) {
        deleteOverlay.setOnClickListener(listener)
    }

    /**
     * Scaling is incremental: each move scales by the change relative to the previous touch point,
     * not the first one.
     */
    inner class ResizeDotTouchListener constructor(val validator: (PointF, PointF) -> Boolean) : View.OnTouchListener {
        var startPoint: PointF? = null

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "start"))
                    startPoint = PointF(event.rawX, event.rawY)
                }

                MotionEvent.ACTION_MOVE -> {
                    // Scale by the ratio of the distances to the frame center
                    val currentPoint = PointF(event.rawX, event.rawY)

                    applyScale(currentPoint)

                    // The start point advances even when the validator rejects a move, so the next
                    // accepted move is measured from the latest finger position.
                    startPoint = currentPoint
                }

                MotionEvent.ACTION_UP -> {
                    EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "end"))
                    // Do nothing, scale is instant
                }
            }
            return true
        }

        /**
         * The factor is the current point's distanceBetween result over the previous point's, both
         * measured from the frame centre; distances of 50 then 100 give a factor of 2.
         */
        fun applyScale(currentPoint: PointF) {
            val centerPoint = frameBorder.centerOf()

            startPoint?.let {
                if (validator(centerPoint, currentPoint)) {
                    // Ratio of the current to the previous distance from the center
                    val startDistance = it.distanceBetween(centerPoint)
                    val frameScale = currentPoint.distanceBetween(centerPoint) / startDistance

                    // Scale things
                    scaleListener.scaleBy(frameScale.toFloat())

                    return
                }
            }
        }
    }
}
