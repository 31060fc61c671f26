/*
 * injectMeta reads www/default_meta.json under the app's files directory, parses it into a
 * MetaEntity and saves it through MPaaSHelper at the path named by the document's own params. The
 * outcome reaches the callback as not found, success or error.
 */
package com.zalrevio.plugin;

import android.app.Activity;

import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.mpaas.MPaaSHelper;
import com.zalrevio.mpaas.MetaEntity;

import java.io.File;
import java.nio.charset.Charset;

import okio.BufferedSource;
import okio.Okio;

/**
 * After a hot update: takes the meta file the new www carries (default_meta.json) into the store
 * that MPaaS getMeta reads.
 */
public class HotUpdatePlugin {

    public interface OnInjectMetaCallback {
        void onMetaFileNotFound();

        void onSuccess();

        void onError(String errMsg);
    }

    public static void injectMeta(Activity activity, OnInjectMetaCallback callback) {
        File metaFile = new File(activity.getFilesDir(), "www/default_meta.json");
        // A missing file, or a directory at that path, counts as not found.
        if (!metaFile.isFile()) {
            callback.onMetaFileNotFound();
            return;
        }
        try (BufferedSource source = Okio.buffer(Okio.source(metaFile))) {
            // The file is read as UTF-8.
            MetaEntity metaEntity = GsonInit.fromJson(source.readString(Charset.forName("UTF-8")), MetaEntity.class);
            // A null parse result or a document without data is refused before anything is saved.
            if (metaEntity == null || metaEntity.getData() == null) {
                callback.onError("meta file has no data");
                return;
            }
            MPaaSHelper.saveMeta(MPaaSHelper.getPath(activity, metaEntity.getParams()), metaEntity);
            callback.onSuccess();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            callback.onError(String.valueOf(e.getMessage()));
        }
    }
}
