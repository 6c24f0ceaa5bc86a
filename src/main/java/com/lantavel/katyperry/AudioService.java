package com.lantavel.katyperry;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio player service. Playback, its actions and its binder come in a later change; for now
 * it holds only the hooks that the PlaylistManagers call.
 */
public class AudioService extends Service {

    /**
     * Called on a PlaylistManager's worker thread after a playlist was loaded fresh from its file.
     * Nothing plays yet, so there is no playlist here to replace.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called on a PlaylistManager's worker thread after a playlist was expanded, with the
     * playlist as it was before. Nothing plays yet, so there is no playlist here to replace.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
