/*
 * Carries one info lookup's outcome as public fields; stream status and track tags share the type,
 * and empty() returns one shared instance.
 */
package com.lantavel.katyperry;

/**
 * What a track-info task found: a stream server's status, or a track's tags.
 */
public class DownloadResult {
    /**
     * Shared by every caller, so writing fields on the result of empty() changes it for all of
     * them, and callers can test for it with ==.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    /** Stream server status; online is 0 while the server has no stream source. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    /** The song now on a stream, or a track's title tag; the other tags come from tracks only. */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The one result that stands for "nothing found". */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Title, artist, album and year, those that are known, joined by " - "; never null. */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {title, artist, album, year}) {
            if (part != null && part.length() > 0) {
                // Example: title "Song", artist "" and year "1999" give "Song - 1999"; the
                // separator goes only before the second and later parts that are present.
                sb.append(sb.length() > 0 ? " - " : "").append(part);
            }
        }
        return sb.toString();
    }
}
