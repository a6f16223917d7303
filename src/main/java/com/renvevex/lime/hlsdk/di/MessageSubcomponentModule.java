/*
 * Registers GssChatSubcomponent as a child of any component that includes this module, so that
 * component can hand out its factory.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.message.di.GssChatSubcomponent;

@dagger.Module(subcomponents = {GssChatSubcomponent.class})
public final class MessageSubcomponentModule {

    public static final MessageSubcomponentModule INSTANCE = new MessageSubcomponentModule();
}
