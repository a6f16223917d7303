package com.renvevex.lime.hlsdk.models.galdr.events;

/**
 * Posted when the user's permissions were updated.
 */
public class UserPermissionsUpdatedEvent {
}
