package companion.misc;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;

/**
 * Walks a folder tree for files of a mime type ("audio/*" matches every audio type) and reports
 * each one as it is found, with the song's details read from the file.
 */
public class MusicScanner {

    public static class ScanEvent {
        public final String path;
        public final MusicItem music;
        /** The embedded cover picture, when asked for and present. */
        public final byte[] cover;

        public ScanEvent(String path, MusicItem music, byte[] cover) {
            this.path = path;
            this.music = music;
            this.cover = cover;
        }
    }

    public Observable<ScanEvent> scan(final Context context, final File root, final String mimeType,
            final boolean loadCover, Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<ScanEvent>() {
            @Override
            public void call(Subscriber<? super ScanEvent> subscriber) {
                try {
                    walk(root, mimeType, loadCover, subscriber);
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(scheduler);
    }

    private void walk(File dir, String mimeType, boolean loadCover, Subscriber<? super ScanEvent> subscriber) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (subscriber.isUnsubscribed()) {
                return;
            }
            if (file.isDirectory()) {
                if (!file.isHidden()) {
                    walk(file, mimeType, loadCover, subscriber);
                }
            } else if (matches(typeOf(file), mimeType)) {
                subscriber.onNext(read(file, loadCover));
            }
        }
    }

    static boolean matches(String type, String mimeType) {
        if (type == null) {
            return false;
        }
        if (mimeType.endsWith("/*")) {
            return type.startsWith(mimeType.substring(0, mimeType.length() - 1));
        }
        return type.equals(mimeType);
    }

    private static String typeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : URLConnection.guessContentTypeFromName(name);
    }

    private static ScanEvent read(File file, boolean loadCover) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String title = dot > 0 ? name.substring(0, dot) : name;
        String artist = "";
        String album = "";
        long duration = 0;
        byte[] cover = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            title = orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), title);
            artist = orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), artist);
            album = orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), album);
            String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(length)) {
                duration = Long.parseLong(length);
            }
            if (loadCover) {
                cover = retriever.getEmbeddedPicture();
            }
        } catch (RuntimeException e) {
            Logger.withTag("music.scanner").d("No details for %s: %s", file, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held
            }
        }
        MusicItem item = new MusicItem(file.getAbsolutePath(), title, artist, album, duration, file.length(),
                new Date(file.lastModified()));
        return new ScanEvent(item.path, item, cover);
    }

    private static String orElse(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
