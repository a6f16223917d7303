/*
 * An empty class with no fields or methods; only its type carries meaning.
 */
package com.renvevex.lime.hlsdk.misc.theme;

public class MainColorChangedEvent {
}
