/*
 * Carries an upload for the attachment service: the request, then the file's bytes and name, an
 * action and a temporary-storage flag, all set after construction.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the attachment upload service: the file and how to store it.
 */
public class RestApiAttachmentParam extends RestApiParam {

    /**
     * Kept as the array given, so later writes to that array show through getFileData.
     */
    private byte[] fileData;
    private String filename;
    private String action;
    /**
     * False until setTempStorage is called.
     */
    private boolean tempStorage;

    public RestApiAttachmentParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTempStorage(boolean tempStorage) {
        this.tempStorage = tempStorage;
    }
}
