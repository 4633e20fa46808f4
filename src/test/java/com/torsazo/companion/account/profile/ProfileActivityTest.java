package com.torsazo.companion.account.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.view.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.BirthdayFragment;
import companion.misc.GenderFragment;
import companion.misc.HeightFragment;
import companion.misc.StepGoalFragment;
import companion.misc.WeightFragment;
import standin.AccountServiceStandIn;
import testing.MainLooperWaits;

/**
 * The profile pages as SignUpFragment opens them after sign-up (new Intent(ctx, ProfileActivity.class)),
 * with the account service stand-in answering the profile update.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static final String PHONE = "13800000000";

    private final AccountServiceStandIn service = new AccountServiceStandIn();
    private Application app;
    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service.start();
        service.addAccount(PHONE, "hash");
        AccountInfo info = new AccountInfo();
        info.setPhoneNumber(PHONE);
        info.setSessionId(service.openSession(PHONE));
        AccountUtils.saveAccountInfo(app, info);
        activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class)).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private void pick(Class<? extends Fragment> type, int id, int value) {
        ((NumberPicker) page(type).findViewById(id)).setValue(value);
    }

    private void next(Class<? extends Fragment> type) {
        page(type).findViewById(R.id.btn_next).performClick();
    }

    private List<AccountServiceStandIn.Recorded> updates() {
        return service.requests().stream().filter(r -> r.uri.startsWith("/info/update"))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void walkThroughFivePagesSendsOneUpdateThenOpensPairing() {
        page(GenderFragment.class).findViewById(R.id.radio_btn_male).performClick();
        next(GenderFragment.class);
        assertEquals(0.3f, page(GenderFragment.class).getAlpha(), 0.001f);
        pick(BirthdayFragment.class, R.id.year_picker, 1990);
        pick(BirthdayFragment.class, R.id.month_picker, 5);
        pick(BirthdayFragment.class, R.id.day_picker, 20);
        next(BirthdayFragment.class);
        pick(HeightFragment.class, R.id.number_picker, 181);
        next(HeightFragment.class);
        pick(WeightFragment.class, R.id.number_picker, 75);
        next(WeightFragment.class);
        pick(StepGoalFragment.class, R.id.number_picker, 12);
        next(StepGoalFragment.class);

        assertEquals("com.torsazo.wear.companion.setup.qr.ScanQrActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(12000, AccountManager.getInstance(app).getStepGoal());
        assertTrue(MainLooperWaits.until(() -> "181".equals(AccountManager.getInstance(app).getAccountInfo().getHeight())));
        assertEquals(1, updates().size());
        JSONObject body = JSON.parseObject(new String(updates().get(0).body, StandardCharsets.UTF_8));
        assertEquals(1, body.getIntValue("sex"));
        assertEquals("1990.5.20", body.getString("birthday"));
        assertEquals("181", body.getString("height"));
        assertEquals("75", body.getString("weight"));
        AccountInfo stored = AccountManager.getInstance(app).getAccountInfo();
        assertEquals(1, stored.getSex());
        assertEquals("1990.5.20", stored.getBirthday());
        assertEquals("75", stored.getWeight());
    }

    @Test
    public void aFailedUpdateAtTheEndIsReported() {
        page(GenderFragment.class).findViewById(R.id.radio_btn_male).performClick();
        next(GenderFragment.class);
        next(BirthdayFragment.class);
        next(HeightFragment.class);
        next(WeightFragment.class);
        service.stop();
        next(StepGoalFragment.class);

        assertTrue(MainLooperWaits.until(() -> app.getString(R.string.request_fail).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void walkChangingOnlyTheStepGoalSendsNothing() throws Exception {
        next(GenderFragment.class);
        next(BirthdayFragment.class);
        // back from the height page and on again: each page keeps its view
        page(HeightFragment.class).findViewById(R.id.btn_previous).performClick();
        next(BirthdayFragment.class);
        next(HeightFragment.class);
        next(WeightFragment.class);
        pick(StepGoalFragment.class, R.id.number_picker, 15);
        next(StepGoalFragment.class);

        assertEquals("com.torsazo.wear.companion.setup.qr.ScanQrActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(15000, AccountManager.getInstance(app).getStepGoal());
        Thread.sleep(300);
        MainLooperWaits.until(() -> true);
        assertTrue(updates().isEmpty());
    }
}
