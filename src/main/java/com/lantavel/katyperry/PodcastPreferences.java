/*
 * Reads the stream type from the app's private preferences file, falling back to STREAM when
 * nothing is stored.
 */
package com.lantavel.katyperry;

import android.content.Context;

/** The player's stream-type preference, kept by StreamType name. */
public class PodcastPreferences {

    /** The stored stream type; STREAM until another is stored. */
    public static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences("com.lantavel.katyperry.PodcastPreferences",
                Context.MODE_PRIVATE).getString("STREAM_TYPE", StreamType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no StreamType
        // constant.
        return StreamType.valueOf(name);
    }
}
