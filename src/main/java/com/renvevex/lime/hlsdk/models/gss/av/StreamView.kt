package com.renvevex.lime.hlsdk.models.gss.av

import android.view.View
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.PublisherKit
import com.opentok.android.Stream
import com.opentok.android.SubscriberKit
import com.renvevex.lime.hlsdk.models.gss.ViewProvider

/**
 * The view of a subscribed or published stream, named by its stream id. A publisher without a
 * stream yet has an empty name.
 */
class StreamView private constructor(
    private val stream: () -> Stream?,
    private val renderer: BaseVideoRenderer?,
) : ViewProvider {

    constructor(subscriber: SubscriberKit) : this({ subscriber.stream }, subscriber.renderer)

    constructor(publisher: PublisherKit) : this({ publisher.stream }, publisher.renderer)

    override fun getView(): View? = renderer?.view

    override fun getName(): String = stream()?.streamId ?: ""
}
