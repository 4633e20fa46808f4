package com.torsazo.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.watch.net.QaServerStandIn;

import java.util.concurrent.atomic.AtomicReference;

import companion.misc.ApiConstants;
import companion.misc.JsonUtils;
import companion.misc.SearchResults;
import companion.misc.ServerConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
    private final String host = ServerConfig.HOST;
    private QaServerStandIn server;
    private TorsazoApiClient client;

    @Before
    public void setUp() throws Exception {
        server = new QaServerStandIn().start();
        ServerConfig.HOST = QaServerStandIn.HOST;
        Application app = RuntimeEnvironment.getApplication();
        // bindService reaches the binder the created SearchService gives.
        SearchService service = Robolectric.setupService(SearchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SearchService.class),
                service.onBind(new Intent(app, SearchService.class)));
        // As TorsazoClient builds it, with the search Api.
        client = new TorsazoApiClient.Builder(app).addApi(ApiConstants.api).build();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
    }

    @After
    public void tearDown() {
        client.disconnect();
        server.stop();
        ServerConfig.HOST = host;
    }

    /** Reads the watch's JSON request as QueryMessageReceiver does, sends it and waits for the callback on the main looper. */
    private SearchResults.SearchResult query(String json) throws InterruptedException {
        OneboxRequest request = JsonUtils.fromJson(json, OneboxRequest.class);
        final AtomicReference<SearchResults.SearchResult> answer = new AtomicReference<>();
        ApiConstants.searchService.query(client, request).setResultCallback(answer::set);
        long deadline = System.currentTimeMillis() + 20000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    @Test
    public void matchingQueryAnswersTheTableEntriesWithMsgId() throws Exception {
        SearchResults.SearchResult result = query("{\"task\":\"public.weather\",\"query\":\"Weather today?\"}");
        assertTrue(result.getStatus().isSuccess());
        assertEquals(1, result.getContent().length());
        JSONObject entry = result.getContent().getJSONObject(0);
        assertEquals("weather", entry.getString("type"));
        assertEquals("Sunny, 24 to 31 degrees", entry.getJSONObject("params").getString("text"));
        assertFalse(result.getMsgId().isEmpty());
    }

    @Test
    public void queryOfAnotherTaskGivesEmptyContent() throws Exception {
        SearchResults.SearchResult result = query("{\"task\":\"help\",\"query\":\"weather today\"}");
        assertTrue(result.getStatus().isSuccess());
        assertEquals(0, result.getContent().length());
    }

    @Test
    public void unreachableServerGivesFailedStatus() throws Exception {
        server.stop();
        SearchResults.SearchResult result = query("{\"task\":\"help\",\"query\":\"battery\"}");
        assertFalse(result.getStatus().isSuccess());
        assertEquals(0, result.getContent().length());
    }
}
