package com.xiaomi.channel.commonutils.file;

import java.io.File;
import java.io.FileFilter;

/**
 * Stand-in for a third-party SDK's filter that no registry serves: FileZipUtils lists the
 * sub-folders of a folder with it.
 */
public class FileNameFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
