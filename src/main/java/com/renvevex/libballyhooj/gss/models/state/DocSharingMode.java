/*
 * Three document sharing modes; DOC_SHARING_OFF is the first constant, with ordinal zero.
 */
package com.renvevex.libballyhooj.gss.models.state;

public enum DocSharingMode {
    DOC_SHARING_OFF,
    NAVIGATION_MODE,
    MARKUP_MODE
}
