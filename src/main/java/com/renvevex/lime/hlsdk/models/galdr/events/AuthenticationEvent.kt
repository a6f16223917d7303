/*
 * Holds a single read-only AuthenticationStatus value for whoever receives this object.
 */
package com.renvevex.lime.hlsdk.models.galdr.events

import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus

class AuthenticationEvent(val authenticationStatus: AuthenticationStatus)
