/*
 * Shows a sport session either as a stored path snapshot bitmap or as its sport type's icon, and
 * keeps an optional SportView that can be added or released. setSportItem decides whether a
 * snapshot load is needed. For sessions of type 2 it asks the SnapshotWriter to load by session id
 * with actionListener. Other types drop the snapshot and remove the view. The attached flag
 * mirrors window attachment, so the view is resumed and paused only while the container is
 * attached.
 */
package com.torsazo.companion.health.sport.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torsazo.companion.health.sport.data.pojo.SportType;

import mms.ContextOverlayRenderer;
import mms.ControllerListener;
import mms.ImageLoader;
import mms.OverlayRenderer;
import mms.ResourceRegistry;
import mms.SnapshotStore;
import mms.SnapshotWriter;
import mms.SportActionListener;
import mms.SportController;
import mms.SportEventRunnable;
import mms.SportProgressListener;
import mms.SportSession;
import mms.SportStartedListener;
import mms.SportTypeDetail;
import mms.SportView;
import mms.SportViewBuilder;

public class SportContainer extends FrameLayout {

    private SportView sportView;
    private SportController controller;

    private SnapshotWriter snapshotWriter;
    private OverlayRenderer overlayRenderer;

    private ImageView imageView;
    private Bitmap snapshot;
    private SportSession sportItem;
    /**
     * Both listeners hold this container, but only actionListener is passed to the snapshot load
     * here.
     */
    SportActionListener actionListener = new SportStartedListener(this);
    public SportActionListener progressListener = new SportProgressListener(this);

    /**
     * True between onAttachedToWindow and onDetachedFromWindow. It decides whether the view is
     * resumed in updateSportView and paused in releaseSportView.
     */
    private boolean attached;

    // Entry points for the listener classes, which cannot reach the private members.
    public static Bitmap setSnapshot(SportContainer container, Bitmap snapshot) {
        container.snapshot = snapshot;
        return snapshot;
    }

    public static SportController setController(SportContainer container, SportController controller) {
        container.controller = controller;
        return controller;
    }

    public static void updateSportView(SportContainer container, boolean attached) {
        container.updateSportView(attached);
    }

    public static boolean isAttached(SportContainer container) {
        return container.attached;
    }

    public static SportSession getSportItem(SportContainer container) {
        return container.sportItem;
    }

    public static void registerListener(SportContainer container) {
        container.registerListener();
    }

    public static SportView getSportView(SportContainer container) {
        return container.sportView;
    }

    public static void updateImage(SportContainer container) {
        container.updateImage();
    }

    public static SportController getController(SportContainer container) {
        return container.controller;
    }

    public static OverlayRenderer getOverlayRenderer(SportContainer container) {
        return container.overlayRenderer;
    }

    public static SnapshotWriter getSnapshotWriter(SportContainer container) {
        return container.snapshotWriter;
    }

    public SportContainer(Context context) {
        this(context, null);
    }

    public SportContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SportContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Snapshots go through a SnapshotStore named "path_snapshot", which the writer wraps for
        // loading and cancelling.
        overlayRenderer = new ContextOverlayRenderer(context);
        SnapshotStore store = new SnapshotStore(context, "path_snapshot");
        snapshotWriter = new SnapshotWriter(store);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(2131624664);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
        // A view created while detached is resumed here once the container is attached.
        if (sportView != null) sportView.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Release runs while attached is still true, so releaseSportView pauses the view before it
        // destroys it.
        releaseSportView();

        attached = false;
        super.onDetachedFromWindow();
    }

    public void setSportItem(SportSession sportItem) {
        // With no earlier item both flags stay false, so the first call always applies the new
        // item.
        boolean theSameItem = false;
        boolean theSameType = false;

        if (this.sportItem != null) {
            theSameItem = TextUtils.equals(this.sportItem.id, sportItem.id);
            theSameType = this.sportItem.getType() == sportItem.getType();
        }

        if (!theSameItem || !theSameType) {
            // A snapshot is reloaded when the id changes or none is cached. For example, the same
            // id with a changed type and a cached bitmap keeps the bitmap and starts no load.
            boolean createSnapshot = !theSameItem || snapshot == null;

            this.sportItem = sportItem;

            // Type 2 keeps any existing view and may request a snapshot. Every other type clears
            // the snapshot and removes the view, so the type icon is shown.
            if (sportItem.getType() == 2) {
                if (createSnapshot) {
                    snapshotWriter.load(sportItem.id, actionListener);
                }
            } else {
                snapshot = null;
                updateSportView(false);
            }
            // Runs right after the load request. It shows the cached snapshot if there is one,
            // otherwise the sport type's icon.
            updateImage();
        }
    }

    private SportView createSportView() {
        return SportViewBuilder.create(getContext());
    }

    private void registerListener() {
        controller.addCallback(new SportEventRunnable(this));
    }

    /**
     * The parameter asks for the view to be shown or removed and hides the field of the same name.
     * this.attached decides whether a new view is resumed.
     */
    private void updateSportView(boolean attached) {
        if (attached) {
            if (sportView == null) {
                sportView = createSportView();
                addView(sportView.getView());
                if (this.attached) sportView.resume();
            }
        } else {
            if (sportView != null) {
                // The view is removed from the layout here because releaseSportView does not
                // remove it.
                removeView(sportView.getView());
                releaseSportView();
            }
        }
    }

    private void updateImage() {
        if (snapshot != null) {
            ImageLoader.reset(0, imageView);
            imageView.setImageBitmap(snapshot);
        } else if (sportItem != null) {
            // With no snapshot, the icon comes from the registry's per-type details keyed by
            // sportType. That map needs an entry for the type, because its icon is read.
            SportType sportType = sportItem.sportType;
            ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(getResources());
            SportTypeDetail sportTypeDetail = resourceRegistry.getSportTypeDetails().get(sportType);
            ImageLoader.getInstance(getResources()).load(sportTypeDetail.icon, imageView);
        }
    }

    private void releaseSportView() {
        if (sportView == null) return;

        if (controller != null) controller.setListener((ControllerListener) null);
        // snapshotWriter.cancel runs on every view release, whether or not a snapshot load was
        // started.
        snapshotWriter.cancel();
        // Pauses only while attached, to match resume, which also happens only while attached.
        if (attached) sportView.pause();
        sportView.destroy();
        sportView = null;
    }
}
