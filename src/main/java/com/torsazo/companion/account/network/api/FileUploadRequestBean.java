/*
 * Sends a file to the img/upload path: body() adds it to the inherited entity, and because
 * contentType is not null, the base body() writes that entity instead of JSON.
 */
package com.torsazo.companion.account.network.api;

import java.io.File;

public class FileUploadRequestBean extends RequestBean<FileUploadResponseBean> {
    public File file;

    @Override
    public String restMethod() {
        return "img/upload";
    }

    @Override
    public byte[] body() {
        mEntity.addFile("file", file);
        return super.body();
    }

    @Override
    public String contentType() {
        return mEntity.getContentType().getValue();
    }
}
