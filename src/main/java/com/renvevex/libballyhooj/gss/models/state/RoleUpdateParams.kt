/*
 * An immutable value carrying the helper, receiver id and mode strings of a role update.
 */
package com.renvevex.libballyhooj.gss.models.state

data class RoleUpdateParams(val helper: String, val receiverId: String, val mode: String)
