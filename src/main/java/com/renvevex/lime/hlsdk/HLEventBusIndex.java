/*
 * Builds a table, once at class load, that tells greenrobot EventBus which methods on each SDK
 * subscriber class receive which event types, so registration can read these entries instead of
 * scanning classes with reflection. Each putIndex call stores one SimpleSubscriberInfo keyed by
 * its subscriber class. It lists handler names with their event type and, where given, thread
 * mode, priority and sticky flag. EventBus asks getSubscriberInfo for the entry when an object of
 * that class registers. Handler names are matched to declared methods taking the listed event
 * type, so renaming or retyping a handler needs the same change here.
 */
package com.renvevex.lime.hlsdk;

import com.renvevex.lime.hlsdk.controllers.BaseVideoRenderer2;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.controllers.ParticipantsViewModel;
import com.renvevex.lime.hlsdk.controllers.ParticipantFeaturesHandler;
import com.renvevex.lime.hlsdk.controllers.CoHostViewModel;
import com.renvevex.lime.hlsdk.controllers.InCallViewModel;
import com.renvevex.lime.hlsdk.events.KnowledgeShareEvent;
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent;
import com.renvevex.lime.hlsdk.events.QuickKnowledgeSelectedEvent;
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationDeletedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioDeviceSwitchError;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.QkoCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent;
import com.renvevex.lime.hlsdk.models.renderer.RenderableARGB;
import com.renvevex.lime.hlsdk.models.renderer.RenderableI420;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelAR;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelBase2D;
import com.renvevex.lime.hlsdk.services.InCallService;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Implementing SubscriberInfoIndex lets an EventBus whose builder was given this index through
 * addIndex read subscriber methods from here.
 */
public class HLEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, with one entry per class because a second put for the
     * same class replaces the first; the map is public and mutable, so entries can be added or
     * replaced after class load.
     */
    public static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // The static block runs to completion during class initialization, so every entry below is
        // present before getSubscriberInfo can be called.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true argument is the library's check-superclass flag, passed the same way for every
        // class below. Entries built with the two-argument SubscriberMethodInfo get the library
        // defaults: ThreadMode.POSTING (invoked on the thread that posts), priority 0 and not
        // sticky. So these three participant handlers run on whatever thread posts the participant
        // event.
        putIndex(new SimpleSubscriberInfo(ParticipantsViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class),
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
        }));

        // CameraOnOffEvent reaches InCallService and InCallActivity on the posting thread but
        // InCallViewModel on the main thread. Every handler in this index has priority 0, so the
        // index sets no delivery order between classes that share an event type.
        putIndex(new SimpleSubscriberInfo(InCallService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallWantsToFreezeLocalField", CallWantsToFreezeLocalFieldEvent.class),
            new SubscriberMethodInfo("onCaptureModeScreenshotRequested", CaptureModeScreenshotRequestedEvent.class),
            new SubscriberMethodInfo("onShouldTakeFrozenImage", ShouldTakeFrozenImageEvent.class),
            new SubscriberMethodInfo("onCameraOnOffEvent", CameraOnOffEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
        }));

        // PhotoTransformationMatrixChangedEvent goes to five classes here: the two telestration
        // models, both renderables and InCallViewModel, each on the posting thread.
        putIndex(new SimpleSubscriberInfo(TelestrationModelAR.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        // Matching is by the listed name plus parameter type, not by a naming pattern, so
        // onParticipantStreamIdChanged receives ParticipantStreamChangedEvent.
        putIndex(new SimpleSubscriberInfo(BaseVideoRenderer2.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPhotoResourceEvent", PhotoResourceEvent.class),
            new SubscriberMethodInfo("onDocumentSharingResourceReady", DocSharingResourceReadyEvent.class),
            new SubscriberMethodInfo("onParticipantStreamIdChanged", ParticipantStreamChangedEvent.class),
        }));

        // The six ThreadMode.MAIN entries are invoked on the Android main thread, directly if
        // posted there and queued otherwise. The seven entries without a mode, such as
        // handleFeaturesUpdatedEvent and onUserPermissionsUpdatedEvent, run on the posting thread.
        putIndex(new SimpleSubscriberInfo(InCallViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handleFeaturesUpdatedEvent", FeaturesUpdatedEvent.class),
            new SubscriberMethodInfo("onCameraOnOffEvent", CameraOnOffEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCaptureModeScreenshotRequested", CaptureModeScreenshotRequestedEvent.class),
            new SubscriberMethodInfo("onTelestrationCreatedEvent", TelestrationCreatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onQkoCreatedEvent", QkoCreatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAllTelestrationCleared", TelestrationClearedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTelestrationDeletedEvent", TelestrationDeletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPhotoTransformationMatrixChanged", PhotoTransformationMatrixChangedEvent.class),
            new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onKnowledgeSelected", KnowledgeShareEvent.class),
            new SubscriberMethodInfo("handleBluetoothSwitchError", AudioDeviceSwitchError.class),
            new SubscriberMethodInfo("onQuickKnowledgeOverlaySelected", QuickKnowledgeSelectedEvent.class),
            new SubscriberMethodInfo("onUserPermissionsUpdatedEvent", UserPermissionsUpdatedEvent.class),
        }));

        // This class has the same single handler as TelestrationModelAR and the two renderables,
        // yet it needs its own entry because lookup is by exact class.
        putIndex(new SimpleSubscriberInfo(TelestrationModelBase2D.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(RenderableARGB.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        // Here ParticipantUpdatedEvent is handled under the name onParticipantUpdatedEvent, unlike
        // the onParticipantUpdated used by its other three subscribers, so each entry must keep
        // its own class's method name.
        putIndex(new SimpleSubscriberInfo(CoHostViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
            new SubscriberMethodInfo("onParticipantUpdatedEvent", ParticipantUpdatedEvent.class),
        }));

        // FeaturesUpdatedEvent also reaches InCallViewModel and InCallActivity, and all three
        // handlers run on the posting thread.
        putIndex(new SimpleSubscriberInfo(ParticipantFeaturesHandler.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class),
            new SubscriberMethodInfo("onFeaturesUpdated", FeaturesUpdatedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(RenderableI420.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        // The five-argument entries set priority 0 and sticky true. On registration,
        // InCallActivity therefore receives at once the last ReceptionRequestCanceledEvent,
        // CallFinishedEvent, GssSessionJoinedEvent or GssStateRefreshedEvent the bus holds from
        // postSticky, so an activity created after such an event still sees it.
        putIndex(new SimpleSubscriberInfo(InCallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoLockDeniedEvent", PhotoLockDeniedEvent.class),
            new SubscriberMethodInfo("handlePhotoLockAcquiredEvent", PhotoLockAcquiredEvent.class),
            new SubscriberMethodInfo("onNewSubscriberEvent", NewSubscriberEvent.class),
            new SubscriberMethodInfo("handleReceptionRequested", ReceptionRequestedEvent.class),
            new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class),
            new SubscriberMethodInfo("handleReceptionRequestCanceled", ReceptionRequestCanceledEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleReceptionRoomClearedEvent", ReceptionRoomClearedEvent.class),
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onReturnToCallEvent", ReturnToCallEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleGssStateRefreshedEvent", GssStateRefreshedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onCallDidFreezeTaskField", CallDidFreezeTaskFieldEvent.class),
            new SubscriberMethodInfo("onCallWantsToFreezeLocalField", CallWantsToFreezeLocalFieldEvent.class),
            new SubscriberMethodInfo("onShouldTakeFrozenImage", ShouldTakeFrozenImageEvent.class),
            new SubscriberMethodInfo("onCameraOnOffToggled", CameraOnOffEvent.class),
            new SubscriberMethodInfo("onImageMirrorXEvent", ParticipantImageMirrorXEvent.class),
            new SubscriberMethodInfo("onImageMirrorYEvent", ParticipantImageMirrorYEvent.class),
            new SubscriberMethodInfo("onVideoEffectEvent", ParticipantVideoEffectEvent.class),
            new SubscriberMethodInfo("onAllTelestrationCleared", TelestrationClearedEvent.class),
            new SubscriberMethodInfo("onFirstFrameReady", FirstFrameReadyEvent.class),
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
            new SubscriberMethodInfo("onParticipantStreamChanged", ParticipantStreamChangedEvent.class),
            new SubscriberMethodInfo("onParticipantStreamReceived", ParticipantStreamReceivedEvent.class),
            new SubscriberMethodInfo("onSessionArTrackingStatusChanged", SessionArTrackingStatusChangedEvent.class),
            new SubscriberMethodInfo("onSessionTelestrationModeChanged", SessionTelestrationModeChangedEvent.class),
            new SubscriberMethodInfo("handleFeaturesUpdatedEvent", FeaturesUpdatedEvent.class),
            new SubscriberMethodInfo("handleDisabledFeaturesUpdatedEvent", DisabledFeaturesUpdatedEvent.class),
            new SubscriberMethodInfo("handleGssSessionAlertEvent", GssSessionAlertEvent.class),
        }));

    }

    /**
     * Replaces any entry already stored for the same subscriber class rather than merging method
     * lists, so two calls for one class leave only the second call's handlers.
     */
    public static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Returns only exact-class matches. For a class without an entry, including an unlisted
     * subclass of an indexed class, it returns null, and EventBus then falls back to reflection
     * for that class.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
