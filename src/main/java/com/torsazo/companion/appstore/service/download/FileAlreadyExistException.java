/*
 * DownloadException for a target file that already exists; its extra stays null.
 */
package com.torsazo.companion.appstore.service.download;

public class FileAlreadyExistException extends DownloadException {

    public FileAlreadyExistException(String detailMessage) {
        super(detailMessage);
    }

}
