package kd.bos.nocode.restapi.service.sys;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.nocode.restapi.api.ImageRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.result.RestApiAttachmentResult;
import kd.bos.nocode.restapi.api.result.RestApiImageResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * Uploads: an attachment (loaded by name by RestApiAttachment) or an image (the ImageRestApiService)
 * goes to the host's file service; the answer is the file's name, its URL there and its size. An
 * image must be a png, jpg, jpeg, gif, bmp, webp or svg file.
 */
public class AttachmentRestApiServiceImpl implements ImageRestApiService {

    /**
     * Compared with the lower-cased extension, so "Logo.PNG" passes.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp", "svg");

    public RestApiServiceData<RestApiAttachmentResult> execute(RestApiAttachmentParam param) {
        return RestApiServiceData.ofTrue(store(new RestApiAttachmentResult(), param.getFilename(), param.getFileData()));
    }

    @Override
    public RestApiServiceData<RestApiImageResult> execute(RestApiImageParam param) {
        String name = param.getFilename();
        // The extension is the text after the last dot. A name without a dot is tested whole, so
        // "photo" fails and a bare "png" passes.
        if (!IMAGE_TYPES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
            throw new RestApiException(String.format(ResManager.loadKDString("%s 不是图片文件（png、jpg、jpeg、gif、bmp、webp、svg）",
                    "AttachmentRestApiServiceImpl_0", "bos-nocode-restapi"), name));
        }
        return RestApiServiceData.ofTrue(store(new RestApiImageResult(), name, param.getFileData()));
    }

    /**
     * One method fills both result kinds, so RestApiAttachmentResult has to be a
     * RestApiImageResult for the attachment call to compile.
     */
    private static <T extends RestApiImageResult> T store(T result, String name, byte[] data) {
        result.setName(name);
        // The URL stored is the one the file service returns for this upload.
        result.setUrl(FileService.upload(name, data));
        // The size is the byte count of the data as received.
        result.setSize(data.length);
        return result;
    }
}
