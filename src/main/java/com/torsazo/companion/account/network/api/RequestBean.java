/*
 * Base for the account API requests: each subclass gives a path through restMethod, a method code
 * and, if it needs one, a content type, and the generic T names the response bean class, which
 * genericType recovers by reflection. url() picks the test or production host from app settings
 * and appends the path. body() serializes the bean itself as UTF-8 JSON when method code 1 has no
 * content type, or writes the shared entity when a content type is set.
 */
package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import companion.misc.AppSettings;
import companion.misc.AppVersionInfo;
import companion.misc.RequestEntity;

/**
 * All request beans should extends this class
 */
public abstract class RequestBean<T> implements Serializable {

    /**
     * Charset for request bodies
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    private static final String DEBUG_KEY = "com.torsazo.android.i18n";
    private static final String RELEASE_KEY = "com.torsazo.android";

    /**
     * Subclasses that return a content type fill this entity, as the file upload does, and body()
     * writes it out.
     */
    protected RequestEntity mEntity = new RequestEntity();

    /**
     * Request method
     *
     * @return must be GET-type or POST-type
     */
    public int method() {
        // Code 1 is the only one body() gives a JSON body; the info request overrides it with 0 to
        // send none.
        return 1;
    }

    public String restMethod() {
        return null;
    }

    public String url() {
        final String host = AppSettings.isTestMode(AppVersionInfo.getContext()) ?
                "http://test.account-service.example/" : "https://account-service.example/";
        return host + restMethod();
    }

    public String contentType() {
        return null;
    }

    public byte[] body() {
        String requestJsonData = null;
        if (contentType() == null) {
            // Any code other than 1 falls through to the final return null.
            if (method() == 1) {
                requestJsonData = JSON.toJSONString(this);
            }
            if (requestJsonData != null) {
                try {
                    return requestJsonData.getBytes(PROTOCOL_CHARSET);
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                mEntity.writeTo(bos);
            } catch (IOException e) {

            }
            return bos.toByteArray();
        }
        return null;
    }

    /**
     * Reads T from the direct superclass declaration, e.g. FileUploadRequestBean extends
     * RequestBean<FileUploadResponseBean> gives FileUploadResponseBean; a subclass of a subclass,
     * or a T that is itself parameterized, gives null.
     */
    public Class<?> genericType() {
        Class<?> entityClass = null;
        Type t = getClass().getGenericSuperclass();
        if (t instanceof ParameterizedType) {
            Type[] p = ((ParameterizedType) t).getActualTypeArguments();
            if (p.length < 1) {
                throw new RuntimeException("Index out of bounds in RequestBean!");
            }

            if (p[0] instanceof Class<?>) {
                entityClass = (Class<?>) p[0];
            }
        }
        return entityClass;
    }

    protected String encodeParameter(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Being a public getter, this is also picked up by fastjson when body() serializes the bean,
     * so JSON bodies carry it as appkey.
     */
    public String getAppkey() {
        return AppSettings.isDebugEnabled() ? DEBUG_KEY : RELEASE_KEY;
    }

}
