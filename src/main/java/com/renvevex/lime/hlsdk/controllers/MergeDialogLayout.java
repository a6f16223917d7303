/*
 * ConstraintLayout that owns one ReceiverVideoRenderer bound to the child with id
 * merged_view_container, whichever constructor runs. Attaching to a window calls attachView, which
 * finds that child, registers for events and starts the render loop. Detaching calls detachView to
 * unregister from the event bus. The loop thread ends on its own once the view reports it is no
 * longer attached.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvevex.lime.hlsdk.R;

public class MergeDialogLayout extends ConstraintLayout {
    public final BaseVideoRenderer2 renderer;

    public MergeDialogLayout(@NonNull Context context) {
        super(context);
        renderer = new ReceiverVideoRenderer(R.id.merged_view_container);
    }

    public MergeDialogLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        renderer = new ReceiverVideoRenderer(R.id.merged_view_container);
    }

    public MergeDialogLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        renderer = new ReceiverVideoRenderer(R.id.merged_view_container);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor attachView only paints a blue placeholder and starts no loop.
        renderer.attachView(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.detachView();
    }
}
