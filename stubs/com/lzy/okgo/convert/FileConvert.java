/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo): writes a response body to a file.
 */
package com.lzy.okgo.convert;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Saves the body of a response as folder/fileName.
 */
public class FileConvert {
    private final String folder;
    private final String fileName;

    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public File convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("empty body");
        }
        IOUtils.createFolder(folder);
        File file = new File(folder, fileName);
        IOUtils.delFileOrFolder(file);
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(body.source());
        } finally {
            body.close();
        }
        return file;
    }
}
