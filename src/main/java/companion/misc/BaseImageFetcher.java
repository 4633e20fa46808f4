package companion.misc;

import android.graphics.Point;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * An image loader's fetcher over an Rx stream: the image is the first stream that open() gives,
 * waited for within a time limit. A null stream, an error or the time limit give no image.
 */
public abstract class BaseImageFetcher implements DataFetcher<InputStream> {
    private static final long TIMEOUT_SECONDS = 30;

    private final String path;
    private final Point size;
    protected boolean logEnabled;

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Subscription subscription;
    private volatile InputStream stream;
    private volatile Throwable error;
    private volatile boolean cancelled;

    public BaseImageFetcher(String path, Point size) {
        this.path = path;
        this.size = size;
    }

    /** The key of one image: the path at the requested size. */
    protected String buildUrl(String path, Point size) {
        return path + "?width=" + size.x + "&height=" + size.y;
    }

    public String getKey() {
        return buildUrl(path, size);
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    protected abstract Observable<InputStream> open();

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        subscription = open().first().subscribe(new Subscriber<InputStream>() {
            @Override
            public void onCompleted() {
                done.countDown();
            }

            @Override
            public void onError(Throwable e) {
                error = e;
                done.countDown();
            }

            @Override
            public void onNext(InputStream in) {
                stream = in;
            }
        });
        if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            subscription.unsubscribe();
            throw new TimeoutException("No image in time for " + getKey());
        }
        if (cancelled) {
            return null;
        }
        if (error != null) {
            throw new IOException("Loading " + getKey() + " failed", error);
        }
        if (stream == null) {
            throw new IOException("No image for " + getKey());
        }
        return stream;
    }

    @Override
    public void cleanup() {
        IoUtils.closeQuietly(stream);
    }

    @Override
    public String getId() {
        return getKey();
    }

    @Override
    public void cancel() {
        cancelled = true;
        Subscription current = subscription;
        if (current != null) {
            current.unsubscribe();
        }
        done.countDown();
    }
}
