package com.torsazo.companion.lpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.torsazo.companion.R;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnicomActivityTest {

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

    /** Started the way the home screen's 3G tile starts it for the unicom channel. */
    private static UnicomActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(UnicomActivity.class, new Intent(app, UnicomActivity.class)).setup().get();
    }

    @Test
    public void theSignedInAccountsThreeGCenterPageLoadsWithItsToken() {
        AccountInfo account = new AccountInfo();
        account.setToken("tok-3g-42");
        AccountUtils.saveAccountInfo(RuntimeEnvironment.getApplication(), account);

        UnicomActivity center = open();

        WebView page = (WebView) center.findViewById(R.id.unicom_web_view);
        assertEquals("https://watch-service.vendor.example/home?token=tok-3g-42", shadowOf(page).getLastLoadedUrl());
        assertEquals(center.getString(R.string.item_3g_center), center.getToolbar().getTitle().toString());
    }

    @Test
    public void withoutASignedInAccountItSaysSoAndCloses() {
        UnicomActivity center = open();

        assertTrue(center.isFinishing());
        assertEquals(center.getString(R.string.unicom_sign_in_first), ShadowToast.getTextOfLatestToast());
    }
}
