/*
 * Switches this screen between a connected layout hosting the music fragment and a disconnected
 * placeholder. It follows ConnectionMonitor's boolean stream on the main thread. Losing the link
 * while connected first shows a confirm dialog, and the screen switches only when the user submits
 * it. onCreate also registers Glide loaders that turn album and artwork keys into image streams.
 */
package com.torsazo.companion.music.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;

import java.io.InputStream;

import companion.misc.AlbumKey;
import companion.misc.AlbumModelLoader;
import companion.misc.ArtworkKey;
import companion.misc.ArtworkModelLoader;
import companion.misc.BaseActivity;
import companion.misc.CompanionTracker;
import companion.misc.ConfirmDialog;
import companion.misc.ConnectionMonitor;
import companion.misc.Logger;
import companion.misc.MusicMainFragment;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MusicCenterActivity extends BaseActivity {

    /**
     * Starts at 0, which matches neither State value, so the first false event goes straight to
     * the disconnected UI without the dialog.
     */
    private int connectionState;
    private MusicMainFragment musicFragment;
    private ConfirmDialog disconnectDialog;
    private Subscription subscription;

    @Override
    protected PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("music");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionState = 0;

        // The loaders are registered on the instance Glide.get returns for this context, so they
        // are registered again on each onCreate.
        Glide loader = Glide.get((Context) this);
        loader.register(AlbumKey.class, InputStream.class,
                new AlbumModelLoader.Factory().setLogEnabled(false));
        loader.register(ArtworkKey.class, InputStream.class,
                new ArtworkModelLoader.Factory().setLogEnabled(false));

        // Events are delivered on the main thread because every handler changes views or dialogs.
        subscription = ConnectionMonitor.getInstance()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean connected) {
                        if (connected) {
                            showConnectedUi();
                        } else {
                            if (connectionState == State.CONNECTED) {
                                showDisconnectDialog();
                            } else {
                                showDisconnectedUi();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing first stops connection events from reaching views or the dialog while they
        // are torn down.
        subscription.unsubscribe();
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
        super.onDestroy();
    }

    /**
     * The dialog is created once and reused. Submitting switches to the disconnected UI.
     * Cancelling only dismisses it, so the connected UI and CONNECTED state stay in place.
     */
    private void showDisconnectDialog() {
        if (disconnectDialog == null) {
            disconnectDialog = new ConfirmDialog(this);
            String message = this.getString(R.string.music_disconnect_notify);
            disconnectDialog.setMessage((CharSequence) message);
            disconnectDialog.setSubmitText(getString(R.string.music_disconnect_notify_ok));
            disconnectDialog.setCanceledOnTouchOutside(true);
            disconnectDialog.setCancelable(false);
            disconnectDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onSubmit() {
                    showDisconnectedUi();
                    disconnectDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    disconnectDialog.dismiss();
                }
            });
        }

        if (!disconnectDialog.isShowing()) {
            disconnectDialog.show();
        }
    }

    /**
     * A pending disconnect prompt is dismissed whenever the link returns. The early return keeps
     * repeated true events from rebuilding the layout and fragment. commitAllowingStateLoss lets
     * the add go through even if an event arrives after state has been saved.
     */
    private void showConnectedUi() {
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
        if (connectionState == State.CONNECTED) {
            return;
        }
        setContentView(R.layout.activity_fragment);
        musicFragment = new MusicMainFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, musicFragment)
                .commitAllowingStateLoss();
        connectionState = State.CONNECTED;
        Logger.withTag("music.ui.act.main").d("UI changed to connected");
    }

    /**
     * The fragment is removed only when one was added. setContentView then replaces the whole
     * layout. Because inflate is given the container as root, it returns the container, and the
     * text view is looked up inside it.
     */
    private void showDisconnectedUi() {
        if (connectionState == State.DISCONNECTED) {
            return;
        }
        if (connectionState == State.CONNECTED) {
            getSupportFragmentManager().beginTransaction()
                    .remove(musicFragment)
                    .commitAllowingStateLoss();
            musicFragment = null;
        }
        setContentView(R.layout.activity_fragment_with_action_bar);
        setupToolbar(R.id.toolbar);
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        View view = getLayoutInflater().inflate(R.layout.view_wear_disconnected,
                container);
        TextView text = (TextView) view.findViewById(R.id.text_disconnected_second);
        text.setText(R.string.music_disconnect_second_line);
        connectionState = State.DISCONNECTED;
        Logger.withTag("music.ui.act.main").d("UI changed to disconnected");
    }

    /**
     * Both values differ from 0, the initial "nothing shown" state.
     */
    private static final class State {

        private static final int CONNECTED = 1;
        private static final int DISCONNECTED = 2;
    }
}
