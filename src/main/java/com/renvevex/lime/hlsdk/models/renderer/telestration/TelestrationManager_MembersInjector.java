/*
 * A static helper that stores the knowledge-drawable factory into a TelestrationManager's
 * package-visible field; the private constructor means it is never instantiated.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

/**
 * Field injection of TelestrationManager, as Dagger generates it.
 */
public final class TelestrationManager_MembersInjector {
    private TelestrationManager_MembersInjector() {
    }

    public static void injectDrawableKnowledgeFactory(TelestrationManager instance, DrawableKnowledgeFactory drawableKnowledgeFactory) {
        instance.drawableKnowledgeFactory = drawableKnowledgeFactory;
    }
}
