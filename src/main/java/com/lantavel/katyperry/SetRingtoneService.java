/*
 * As an IntentService it handles requests one at a time on a worker thread. onHandleIntent reads
 * the track, its folder and the sound type, and copyToSharedStorage opens the source with open. It
 * then replaces any media store entry for the same path, inserts a new one and writes the bytes.
 * RingtoneManager makes the returned uri the default sound, and any IOException or
 * SecurityException along this path ends as the ERROR broadcast.
 */
package com.lantavel.katyperry;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies it to the
 * shared folder for that kind of sound, adds the copy to the media store and makes it the default
 * sound of that kind. Answers with a RINGTONE_SET or an ERROR local broadcast; a live stream, or
 * shared storage that is not mounted, is an ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The track as a Parcelable; the folder is used only to find asset tracks; the type is a
     * RingtoneManager TYPE_ constant.
     */
    static final String EXTRA_AUDIO_ITEM = "com.lantavel.katyperry.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.lantavel.katyperry.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.lantavel.katyperry.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET =
            "com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.lantavel.katyperry.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means the phone's ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null && !item.type.isLiveStream()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                Uri uri = copyToSharedStorage(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                // Throws SecurityException when the app may not write system settings, which the
                // catch below turns into ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Because the intent carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT too, or it will not match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder for its type of sound and adds the copy to the media
     * store as a sound of that type, in place of an earlier copy.
     *
     * @return the copy's media store uri
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, including TYPE_ALL, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the source's file name: ".../songs/roar.mp3" becomes "roar.mp3", so two
        // tracks with the same name share one copy.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for the three known types; TYPE_ALARM, for
        // example, sets only IS_ALARM.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Opened before the media store is touched, so a source that cannot be opened fails
        // without deleting the earlier entry.
        InputStream in = open(item, folder);
        try {
            // The media store holds a file once, so the entry of an earlier copy goes first.
            Cursor earlier = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()}, null);
            if (earlier != null) {
                while (earlier.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
                }
                earlier.close();
            }
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and opens it for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The DIRECTORY_ constants are top-level folder names, so the file lands in the
                // same shared folder that the older branch writes to.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(table, values);
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File dir = file.getParentFile();
                // The folder must exist before the file is made, because the media store row
                // records this path.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot make " + dir);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(table, values);
                // FileOutputStream truncates a file already at this path, so the earlier copy's
                // bytes are replaced.
                out = uri != null ? new FileOutputStream(file) : null;
            }
            if (out == null) {
                throw new IOException("The media store took no " + file);
            }
            try {
                byte[] buffer = new byte[8192];
                // Copies until read returns -1; out is closed whether or not the copy succeeds.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return uri;
        } finally {
            // The source is closed on every path, including when the media store insert fails.
            in.close();
        }
    }

    /** Opens an asset in the playlist's folder, a web address or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is the one AudioService.assetPath builds from the playlist folder and
            // the item.
            return getAssets().open(AudioService.assetPath(folder, item));
        }
        if (AudioService.isWebAddress(item.uri)) {
            // Each of connecting and reading may take up to 15 seconds before it fails with an
            // IOException.
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection.getInputStream();
        }
        // Anything else is taken as a plain file path, not a content uri.
        return new FileInputStream(item.uri);
    }
}
