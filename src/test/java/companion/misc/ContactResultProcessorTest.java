package companion.misc;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.R;
import com.torsazo.speech.SpeechService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Recognition results as SpeechMsgReceiver hands them to the processor before replying on /speech/on_result. */
@RunWith(RobolectricTestRunner.class)
public class ContactResultProcessorTest {

    /** The contacts provider's phone rows: Alice has one mobile number. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI) && "Alice".equals(selectionArgs[0])) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = projection[i].equals(Phone.CONTACT_ID) ? 7 : projection[i].equals(Phone.DISPLAY_NAME)
                            ? "Alice" : projection[i].equals(Phone.NUMBER) ? "5550101"
                            : projection[i].equals(Phone.TYPE) ? Phone.TYPE_MOBILE : "a li si";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    private ServiceController<SpeechService> speech;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        speech = Robolectric.buildService(SpeechService.class).create();
    }

    @After
    public void tearDown() {
        speech.destroy();
    }

    private static String result(String task, String details, String content) {
        return "{\"status\":\"success\",\"content\":{\"msg_id\":\"m1\",\"task\":\"" + task + "\",\"data\":[{\"type\":\"t\","
                + "\"params\":{\"details\":[" + details + "]" + (content == null ? "" : ",\"content\":\"" + content + "\"")
                + "}}]}}";
    }

    private static JSONObject params(String reply) {
        return JSON.parseObject(reply).getJSONObject("content").getJSONArray("data").getJSONObject(0)
                .getJSONObject("params");
    }

    @Test
    public void callNamingAContactRepliesWithItsNumber() {
        String reply = ContactResultProcessor.processContactResult(result("public.call", "{\"name\":\"Alice\"}", null));

        JSONObject response = JSON.parseObject(reply);
        assertEquals("success", response.getString("status"));
        assertEquals("public.call", response.getJSONObject("content").getString("task"));
        JSONObject params = params(reply);
        assertEquals("CALL", params.getString("actionCode"));
        assertEquals("Alice", params.getString("url"));
        JSONObject contact = params.getJSONArray("details").getJSONObject(0);
        assertEquals(1, params.getJSONArray("details").size());
        assertEquals("Alice", contact.getString("name"));
        assertEquals("5550101", contact.getString("phoneNumber"));
        assertEquals("a li si", contact.getString("pinyin"));
        assertEquals("7", contact.getString("contactId"));
        assertEquals(String.valueOf(Phone.TYPE_MOBILE), contact.getString("phoneType"));
    }

    @Test
    public void unknownNameGivesTheNotFoundText() {
        JSONObject response = JSON.parseObject(ContactResultProcessor.processContactResult(
                result("public.name", "{\"name\":\"Bob\"}", null)));

        assertEquals("empty", response.getString("status"));
        assertEquals(speech.get().getString(R.string.contact_not_found),
                response.getJSONObject("errorMsg").getString("desc"));
    }

    @Test
    public void smsWithNeitherNameNorNumberGivesTheUsageText() {
        JSONObject response = JSON.parseObject(ContactResultProcessor.processContactResult(
                result("public.sms", "{}", "hello")));

        assertEquals("empty", response.getString("status"));
        assertEquals(speech.get().getString(R.string.contact_usage_suggestion),
                response.getJSONObject("errorMsg").getString("desc"));
    }

    @Test
    public void smsToAnUnknownNumberCarriesThatNumberAndTheBody() {
        JSONObject params = params(ContactResultProcessor.processContactResult(
                result("public.sms", "{\"name\":\"Bob\",\"phoneNumber\":\"5550199\"}", "on my way")));

        assertEquals("SMS", params.getString("actionCode"));
        assertEquals("on my way", params.getString("content"));
        assertEquals(1, params.getJSONArray("details").size());
        assertEquals("5550199", params.getJSONArray("details").getJSONObject(0).getString("phoneNumber"));
    }

    @Test
    public void otherTasksAndTextThatIsNotJsonComeBackUnchanged() {
        String weather = result("public.weather", "{\"name\":\"Alice\"}", null);

        assertEquals(weather, ContactResultProcessor.processContactResult(weather));
        assertEquals("call Alice", ContactResultProcessor.processContactResult("call Alice"));
    }
}
