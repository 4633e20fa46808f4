package com.torsazo.companion.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torsazo.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import companion.misc.WechatSportHelper;

/** The home screen's WeChat sport tile (Fit overseas), with WeChat absent as under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BindWechatSportActivityTest {

    @Test
    public void theTileOpensTheBindingScreenWhichSaysWeChatIsMissing() {
        // As CompanionApplication.appInit prepares it.
        BindWechatSportActivity.init();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        WechatSportHelper.open(home);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BindWechatSportActivity.class.getName(), started.getComponent().getClassName());
        BindWechatSportActivity screen = Robolectric.buildActivity(BindWechatSportActivity.class, started).setup().get();
        // The build is the overseas one (is_oversea).
        assertEquals(screen.getString(R.string.fit_title), text(screen, R.id.wechat_sport_title));
        assertEquals(screen.getString(R.string.wechat_not_installed), text(screen, R.id.wechat_sport_state));
        assertFalse(screen.findViewById(R.id.wechat_sport_bind).isEnabled());

        // A watch that connects while the screen is shown refreshes it: still no WeChat.
        BindWechatSportActivity.onWatchConnected();
        assertEquals(screen.getString(R.string.wechat_not_installed), text(screen, R.id.wechat_sport_state));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
