package companion.misc;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * An HTTP PATCH request with a body, for the Apache client.
 */
public class PatchRequest extends HttpEntityEnclosingRequestBase {
    public static final String METHOD_NAME = "PATCH";

    public PatchRequest(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
