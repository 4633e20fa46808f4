package companion.misc;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Multipart form body. The boundary is fixed when the entity is made, so the Content-Type read
 * before the parts are added names the boundary that writeTo uses.
 */
public class RequestEntity {

    private final MultipartEntityBuilder builder;

    public RequestEntity() {
        builder = MultipartEntityBuilder.create()
                .setBoundary("----" + UUID.randomUUID().toString().replace("-", ""));
    }

    public void addFile(String name, File file) {
        builder.addBinaryBody(name, file, ContentType.DEFAULT_BINARY, file.getName());
    }

    public Header getContentType() {
        return builder.build().getContentType();
    }

    public void writeTo(OutputStream out) throws IOException {
        builder.build().writeTo(out);
    }
}
