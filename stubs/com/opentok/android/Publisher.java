// Stand-in for the video service SDK (com.opentok.android): a publisher built with a capturer and a local renderer.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public enum CameraCaptureResolution { LOW, MEDIUM, HIGH }

    Publisher(Context context, String name, BaseVideoCapturer capturer, BaseVideoRenderer renderer) {
        super(context, name, capturer, renderer);
    }

    public static class Builder {
        private final Context context;
        private String name;
        private BaseVideoCapturer capturer;
        private BaseVideoRenderer renderer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        /**
         * A null capturer or renderer stays null here; the SDK substitutes its camera capturer and
         * default renderer.
         */
        public Publisher build() {
            return new Publisher(context, name, capturer, renderer);
        }
    }
}
