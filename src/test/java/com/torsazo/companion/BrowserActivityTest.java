package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.torsazo.companion.account.network.api.AccountInfo;

import companion.misc.AccountUtils;
import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static final String URL = "https://help.example/watch-help/page/help-android.html";

    @Before
    public void startTracker() {
        // As CompanionApplication.onCreate does (both trackers, as the other tests of this JVM expect).
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(RuntimeEnvironment.getApplication()));
            CompanionTracker.init(TrackerConfigFactory.create(RuntimeEnvironment.getApplication()));
        }
    }

    private static BrowserActivity start(Intent intent) {
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static Intent page() {
        return new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", URL);
    }

    private static ShadowWebView web(BrowserActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.browser_web_view));
    }

    @Test
    public void baseScreenShowsItsTitleInTheToolbarAndItsBackArrowFinishesIt() {
        BrowserActivity activity = start(page().putExtra("key_title", "Help center"));

        Toolbar toolbar = activity.getToolbar();
        assertEquals("Help center", toolbar.getTitle().toString());
        View arrow = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                arrow = toolbar.getChildAt(i);
            }
        }
        arrow.performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsTheUrlItWasStartedWith() {
        assertEquals(URL, web(start(page())).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryUnlessCanGoBackIsOff() {
        BrowserActivity walking = start(page());
        web(walking).setCanGoBack(true);
        walking.onBackPressed();
        assertEquals(1, web(walking).getGoBackInvocations());
        assertFalse(walking.isFinishing());

        BrowserActivity closing = start(page().putExtra("can_goback", false));
        web(closing).setCanGoBack(true);
        closing.onBackPressed();
        assertEquals(0, web(closing).getGoBackInvocations());
        assertTrue(closing.isFinishing());
    }

    @Test
    public void theAppStoreOpensWithTheAccountsWwidCookie() {
        Application app = RuntimeEnvironment.getApplication();
        AccountInfo account = new AccountInfo();
        account.setWwid("wwid-42");
        AccountUtils.saveAccountInfo(app, account);

        BrowserActivity.startActivityForAppstore(app);
        BrowserActivity store = start(shadowOf(app).getNextStartedActivity());

        String url = web(store).getLastLoadedUrl();
        assertTrue(CookieManager.getInstance().getCookie(url).contains("wwid=wwid-42"));
    }
}
