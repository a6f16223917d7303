/*
 * Groups shared string constants; the nested Requests class holds request name strings.
 */
package com.renvevex.libballyhooj.comm;

public final class Constants {
    private Constants() {
    }

    public static final class Requests {
        private Requests() {
        }

        public static final String UPLOAD_RESOURCE_WITH_ID = "upload_resource_with_id";
    }
}
