package com.torsazo.companion.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.watch.MessageDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import companion.misc.MusicCenterOpener;

/** The music center, opened from the watch or by MainActivity's tile. */
@RunWith(RobolectricTestRunner.class)
public class MusicCenterActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theWatchOpensTheMusicCenterInANewTask() {
        // As CompanionApplication registers it.
        MessageDispatcher.registerReceiver("/music_player", new MusicCenterOpener());
        try {
            MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node", "/music_player/ui/close",
                    new byte[0]), app);
            assertNull(shadowOf(app).getNextStartedActivity());
            MessageDispatcher.dispatchMessage(new MessageEventHolder(2, "watch-node", "/music_player/ui/open",
                    new byte[0]), app);
        } finally {
            MessageDispatcher.removeReceiver("/music_player");
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicCenterActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
