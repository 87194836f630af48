// Stand-in for OkGo's PostRequest (com.lzy.net:okgo): a POST with a string body (upString) or a
// multipart form of files (params(String, File)).
package com.lzy.okgo.request;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest extends BaseRequest<PostRequest> {

    private String content;
    private MediaType mediaType;
    private final Map<String, File> files = new LinkedHashMap<>();

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest upString(String content, MediaType mediaType) {
        this.content = content;
        this.mediaType = mediaType;
        return this;
    }

    public PostRequest params(String key, File file) {
        files.put(key, file);
        return this;
    }

    @Override
    protected RequestBody body() {
        // When both files and upString are set, the files win here; in OkGo an upString body takes
        // priority over the request's params.
        if (!files.isEmpty()) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(
                        MediaType.parse(type != null ? type : "application/octet-stream"), file));
            }
            return multipart.build();
        }
        if (content != null) {
            return RequestBody.create(mediaType, content);
        }
        return RequestBody.create(null, new byte[0]);
    }
}
