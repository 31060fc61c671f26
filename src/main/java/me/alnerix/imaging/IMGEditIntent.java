/*
 * Builds an Intent that opens IMGEditActivity. It collects the source path, destination path and
 * EditConfig through chained setters, and build puts them in as extras under the keys below.
 */
package me.alnerix.imaging;

import android.content.Context;
import android.content.Intent;

/**
 * The intent for editing the image.
 */

public class IMGEditIntent {

    /**
     * These keys are package-private so the receiving side in this package can read the extras. A
     * value that was never set is put in as a null extra.
     */
    static final String EXTRA_SRC_PATH = "image_src_path";
    static final String EXTRA_DEST_PATH = "extra_dest_path";
    static final String EXTRA_EDIT_CONFIG = "extra_edit_config";

    private String srcPath;
    private String destPath;
    private EditConfig editConfig;

    public IMGEditIntent srcPath(String path) {
        srcPath = path;
        return this;
    }

    public IMGEditIntent destPath(String path) {
        destPath = path;
        return this;
    }

    public IMGEditIntent editConfig(EditConfig editConfig) {
        this.editConfig = editConfig;
        return this;
    }

    public Intent build(Context context) {
        Intent intent = new Intent(context, IMGEditActivity.class);
        intent.putExtra(EXTRA_SRC_PATH, srcPath);
        intent.putExtra(EXTRA_DEST_PATH, destPath);
        intent.putExtra(EXTRA_EDIT_CONFIG, editConfig);
        return intent;
    }
}
