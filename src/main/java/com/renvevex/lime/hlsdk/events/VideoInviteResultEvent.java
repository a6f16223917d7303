/*
 * Success-or-error result for a video invite that also carries a name; the name-only constructor
 * calls the implicit no-argument super, so it yields success with a null error.
 */
package com.renvevex.lime.hlsdk.events;

public class VideoInviteResultEvent extends SuccessOrErrorEvent {
    public String name;

    public VideoInviteResultEvent(String name){
        this.name = name;
    }

    public VideoInviteResultEvent(Throwable error, String name) {
        super(error);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
