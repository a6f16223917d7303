/*
 * Event object that carries one OpenTok Subscriber, exposed both as a public final field and
 * through a getter.
 */
package com.renvevex.lime.hlsdk.events;

import com.opentok.android.Subscriber;

public class NewSubscriberEvent {

    public final Subscriber subscriber;

    public NewSubscriberEvent(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }

}
