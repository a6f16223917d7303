// Stand-in for the video service SDK (com.opentok.android): a subscriber built for a stream with a renderer.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {
    Subscriber(Context context, Stream stream, BaseVideoRenderer renderer) {
        super(context, stream, renderer);
    }

    public static class Builder {
        private final Context context;
        private final Stream stream;
        private BaseVideoRenderer renderer;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        /**
         * A null renderer stays null here; the SDK uses its default renderer.
         */
        public Subscriber build() {
            return new Subscriber(context, stream, renderer);
        }
    }
}
