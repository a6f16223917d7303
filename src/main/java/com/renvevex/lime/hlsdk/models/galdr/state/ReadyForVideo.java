package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * State once the call session can start; the call itself runs in the video manager.
 */
public class ReadyForVideo extends HLGaldrClientState {
}
