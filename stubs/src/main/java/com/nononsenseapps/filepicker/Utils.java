// Stand-in for the file picker library's Utils (com.nononsenseapps:filepicker, see
// FilePickerActivity): reads the folder FilePickerActivity returns.
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the picker's result.
 */
public class Utils {

    /**
     * The chosen folder's URI as a one-element list; empty when the result carries no URI.
     */
    public static List<Uri> getSelectedFilesFromResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * The File of a "file:" URI.
     */
    public static File getFileForUri(Uri uri) {
        return new File(uri.getPath());
    }
}
