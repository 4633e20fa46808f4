package com.torsazo.companion.account.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestBeanTest {

    @Test
    public void logoutBodyCarriesSessionIdAndApp() {
        LogoutRequestBean bean = new LogoutRequestBean();
        bean.setSessionId("s1");
        bean.setApp("other");
        JSONObject body = JSON.parseObject(new String(bean.body(), StandardCharsets.UTF_8));
        assertEquals("s1", body.getString("session_id"));
        assertEquals("companion", body.getString("app"));
    }

    @Test
    public void uploadContentTypeNamesTheBoundaryOfItsBody() throws Exception {
        File file = File.createTempFile("head", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        FileUploadRequestBean bean = new FileUploadRequestBean();
        bean.file = file;

        String contentType = bean.contentType();
        String body = new String(bean.body(), StandardCharsets.ISO_8859_1);

        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertTrue(body.startsWith("--" + boundary + "\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
    }
}
