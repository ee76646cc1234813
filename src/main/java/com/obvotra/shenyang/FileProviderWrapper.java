/*
 * Passes file-to-content-URI requests straight through to FileProvider.getUriForFile behind one
 * static method.
 */
package com.obvotra.shenyang;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class FileProviderWrapper {

    private FileProviderWrapper() {
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
