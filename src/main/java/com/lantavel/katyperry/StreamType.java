/*
 * Holds a single constant, so any stored choice reads back as STREAM.
 */
package com.lantavel.katyperry;

/** How the player gets a track from the web: it streams it. PodcastPreferences keeps the choice. */
public enum StreamType {
    STREAM
}
