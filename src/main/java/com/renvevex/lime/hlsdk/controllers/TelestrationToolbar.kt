/*
 * Shows a popup menu for picking a telestration tool and colour, placed near an anchor view, and
 * reports each choice through a PanelListener. setListener must be called before show, because the
 * dismiss and click handlers use the lateinit listener. show inflates the binding, opens the
 * popup, and then wires the clicks and highlights the current tool and colour. Tapping the tool or
 * colour that is already current dismisses the popup. Any dismissal calls onOpenChat and then
 * onDismiss.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.databinding.TelestrationMenuBinding
import com.renvevex.lime.hlsdk.views.ColorOption
import com.renvevex.lime.hlsdk.views.TelestrationTool

class TelestrationToolbar(
    private val container: View,
    private var currentColor: Int,
    private var currentTool: TelestrationTool,
    private val useLargeSpacing: Boolean
): Resettable {
    /**
     * binding is inflated again on every show, so it always refers to the views of the latest
     * popup.
     */
    private lateinit var binding: TelestrationMenuBinding

    private lateinit var popupWindow: PopupWindow
    private lateinit var listener: PanelListener

    private fun bindClickListeners() {
        highlightCurrentTool()
        highlightSelectedColor()

        // selectColor clears every colour highlight first, and only then is the tapped view marked
        // as selected, so just one colour stays highlighted.
        binding.color1.setOnClickListener {
            selectColor(ColorOption.BLUE)
            it.isSelected = true
        }
        binding.color2.setOnClickListener {
            selectColor(ColorOption.GREEN)
            it.isSelected = true
        }
        binding.color3.setOnClickListener {
            selectColor(ColorOption.YELLOW)
            it.isSelected = true
        }
        binding.color4.setOnClickListener {
            selectColor(ColorOption.RED)
            it.isSelected = true
        }

        // Each tool tells the listener something different before its choice is recorded: pin
        // calls onClose, pen calls hidePanel and arrow calls onRefresh.
        binding.pinWrapper.setOnClickListener {
            listener.onClose()
            setTool(TelestrationTool.PIN)
            resetToolSelection()
            it.isSelected = true
        }

        binding.penWrapper.setOnClickListener {
            listener.hidePanel()
            setTool(TelestrationTool.PEN)
            resetToolSelection()
            it.isSelected = true
        }

        binding.arrowWrapper.setOnClickListener {
            listener.onRefresh()
            setTool(TelestrationTool.ARROW)
            resetToolSelection()
            it.isSelected = true
        }
    }

    /**
     * Does nothing if show was never called. A showing popup is dismissed, and its dismiss
     * listener then calls onDismiss. Otherwise onDismiss is called directly, so the listener is
     * told either way.
     */
    override fun onReset() {
        if (::popupWindow.isInitialized) {
            if (popupWindow.isShowing) popupWindow.dismiss() else listener.onDismiss()
        }
    }

    private fun resetColorSelection() {
        binding.color1.isSelected = false
        binding.color2.isSelected = false
        binding.color3.isSelected = false
        binding.color4.isSelected = false
    }

    private fun resetToolSelection() {
        binding.pinWrapper.isSelected = false
        binding.penWrapper.isSelected = false
        binding.arrowWrapper.isSelected = false
    }

    fun show(telestrationOption: View): TelestrationToolbar {
        val inflater = LayoutInflater.from(container.context)
        // The popup content is inflated with container as its layout parent but is not attached to
        // it. This cast throws if container is not a ViewGroup.
        binding = TelestrationMenuBinding.inflate(inflater, container as ViewGroup, false)

        val contentView = binding.root
        popupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setOnDismissListener {
                listener.onOpenChat()
                listener.onDismiss()
            }
            setBackgroundDrawable(null)
            // With BOTTOM|END gravity, the offsets count inward from the window's bottom and end
            // edges.
            showAtLocation(
                telestrationOption,
                Gravity.BOTTOM or Gravity.END,
                getHorizontalOffset(telestrationOption),
                getVerticalOffset(telestrationOption)
            )

        }
        // Runs after binding is set, because the highlight steps and click wiring read its views.
        bindClickListeners()
        return this@TelestrationToolbar
    }

    private fun getMenuMargin(context: Context) =
        context.resources.getDimension(if (useLargeSpacing) R.dimen.dimen_16 else R.dimen.dimen_8).toInt()

    /**
     * In landscape the offset is half the margin plus the anchor's measured width: a margin of 16
     * px and a width of 100 gives 108. In portrait it is the plain margin, 16. Both sizes read as
     * zero if the anchor has not been measured.
     */
    private fun getHorizontalOffset(view: View) =
        getMenuMargin(view.context).let {
            if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) it / 2 + view.measuredWidth
            else it
        }

    /**
     * This mirrors the horizontal offset: in portrait a 16 px margin and a height of 50 gives 58,
     * and in landscape it is just 16.
     */
    private fun getVerticalOffset(view: View) =
        getMenuMargin(view.context).let {
            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) it / 2 + view.measuredHeight
            else it
        }

    fun getColorOptions() = arrayOf(ColorOption.BLUE, ColorOption.GREEN, ColorOption.YELLOW, ColorOption.RED)

    /**
     * Color.parseColor throws IllegalArgumentException when colorHex is not in a format it
     * accepts.
     */
    private fun colorToInt(color: ColorOption) = Color.parseColor(color.colorHex)

    fun getOrientation() = container.resources.configuration.orientation

    private fun selectColor(color: ColorOption) {
        // A repeat tap on the current colour dismisses the popup, and then still clears the
        // highlights, calls showPanel and stores the colour.
        if (colorToInt(color) == currentColor) popupWindow.dismiss()
        resetColorSelection()
        listener.showPanel(color)
        currentColor = colorToInt(color)
    }

    private fun setTool(tool: TelestrationTool) {
        // A repeat tap on the current tool dismisses the popup before the tool is stored again.
        if (currentTool == tool) popupWindow.dismiss()
        currentTool = tool
    }

    fun setListener(listener: PanelListener) {
        this.listener = listener
    }

    private fun highlightCurrentTool() {
        val buttonToSelect = when (currentTool) {
            TelestrationTool.PIN -> binding.pinWrapper
            TelestrationTool.PEN -> binding.penWrapper
            TelestrationTool.ARROW -> binding.arrowWrapper
            else -> binding.penWrapper
        }
        buttonToSelect.isSelected = true
    }

    /**
     * find returns null when currentColor matches none of the four options, and that null
     * highlights the blue button.
     */
    private fun highlightSelectedColor() = getColorOptions().find { currentColor == colorToInt(it) }.let {
        val buttonToSelect = when(it) {
            ColorOption.BLUE -> binding.color1
            ColorOption.GREEN -> binding.color2
            ColorOption.YELLOW -> binding.color3
            ColorOption.RED -> binding.color4
            else -> binding.color1 
        }
        buttonToSelect.isSelected = true
    }
}
