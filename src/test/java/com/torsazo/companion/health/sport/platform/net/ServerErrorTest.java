package com.torsazo.companion.health.sport.platform.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

    @Test
    public void offlineErrorResolvesToItsPinnedString() {
        Context context = RuntimeEnvironment.getApplication();
        int id = new ServerError(ServerError.ERROR_USER_OFFLINE, "offline").getErrorCodeMessage();
        assertEquals(2131165854, id);
        assertEquals("You are offline. Sign in again.", context.getString(id));
    }

    @Test
    public void otherCodesHaveNoStringAndTheMessageCarriesCodeAndText() {
        ServerError error = new ServerError(ServerError.ERROR_DATA_IS_EMPTY, "empty");
        assertEquals(-1, error.getErrorCodeMessage());
        assertEquals("ServerError{3: empty}", error.getMessage());
    }
}
