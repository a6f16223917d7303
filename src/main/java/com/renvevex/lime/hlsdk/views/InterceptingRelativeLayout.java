/*
 * Lets a listener observe each touch event as it passes through interception, without ever taking
 * events away from the children.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class InterceptingRelativeLayout extends RelativeLayout{

    public TouchInterceptListener interceptListener;

    public InterceptingRelativeLayout(Context context) {
        super(context);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener sees each event offered for interception; returning false means the
        // children keep receiving the whole gesture.
        if(interceptListener != null) {
            interceptListener.onIntercept(ev);
        }
        return false;
    }

    @Override
    public void dispatchVisibilityChanged(View changedView, int visibility) {
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setOnInterceptTouchEventListener(TouchInterceptListener interceptListener){
        this.interceptListener = interceptListener;
    }
}
