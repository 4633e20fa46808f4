package com.torsazo.companion.account.network.api;

/**
 * Reply of img/upload: where the uploaded image can be fetched.
 */
public class FileUploadResponseBean extends ResponseBean {

    public String url;
}
