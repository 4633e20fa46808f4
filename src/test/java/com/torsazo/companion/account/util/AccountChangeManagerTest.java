package com.torsazo.companion.account.util;

import static org.junit.Assert.assertEquals;

import com.torsazo.companion.account.util.AccountChangeManager.AccountChangeEvent;
import com.torsazo.companion.account.util.AccountChangeManager.AccountChangeListener;
import com.torsazo.companion.account.util.AccountChangeManager.ResultCallback2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeManagerTest {

    private final List<Listener> added = new ArrayList<>();
    private int finished;

    private static class Listener implements AccountChangeListener {
        final List<AccountChangeEvent> events = new ArrayList<>();
        ResultCallback2 callback;
        int cancels;

        @Override
        public void onEvent(AccountChangeEvent event, ResultCallback2 callback) {
            events.add(event);
            this.callback = callback;
        }

        @Override
        public void onCancel() {
            cancels++;
        }
    }

    private Listener add(boolean needResult) {
        Listener l = new Listener();
        AccountChangeManager.getInstance().addListener(l, needResult);
        added.add(l);
        return l;
    }

    @After
    public void removeListeners() {
        for (Listener l : added) {
            AccountChangeManager.getInstance().removeListener(l);
        }
    }

    @Test
    public void logoutFinishesAfterTheLastResultListenerReports() {
        Listener a = add(true);
        Listener b = add(true);
        Listener plain = add(false);

        AccountChangeManager.getInstance().notifyLogout(() -> finished++);
        assertEquals(AccountChangeEvent.OnLogout, plain.events.get(0));
        a.callback.onResult(a, true);
        a.callback.onResult(a, true);
        assertEquals(0, finished);
        b.callback.onResult(b, false);
        assertEquals(1, finished);
        b.callback.onResult(b, true);
        assertEquals(1, finished);
    }

    @Test
    public void logoutWithNoResultListenerFinishesAtOnceAndCancelReachesAll() {
        Listener plain = add(false);
        Listener other = add(false);

        AccountChangeManager.EventDispatcher round =
                AccountChangeManager.getInstance().notifyLogout(() -> finished++);
        assertEquals(1, finished);
        round.cancel();
        assertEquals(1, plain.cancels);
        assertEquals(1, other.cancels);
        AccountChangeManager.getInstance().notifyLogin();
        assertEquals(AccountChangeEvent.OnLogin, plain.events.get(1));
    }
}
