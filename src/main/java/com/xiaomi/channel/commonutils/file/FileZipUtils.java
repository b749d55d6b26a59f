/*
 * Provides stream and file helpers. readAllBytes drains an InputStream into memory, and zipFile
 * writes a file or a directory tree into a new archive through the recursive addToZip. The close
 * helpers accept null and discard IOException, and the other methods call them in finally blocks
 * so streams are released after a failure too. addToZip leaves the zip stream open, since zipFile
 * owns it and closes it after the whole tree is written.
 */
package com.xiaomi.channel.commonutils.file;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipUtils {

    public static final String[] imageExtensions = { "jpg", "png", "bmp", "gif", "webp" };

    /**
     * Reads 8 KB chunks until read returns 0 or less, and closes the stream on every path. An
     * empty stream gives an empty array, and a read failure gives null instead of an exception.
     */
    public static byte[] readAllBytes(InputStream stream) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] bytes = new byte[8 * 1024];
        int readCount;
        try {
            while (true) {
                readCount = stream.read(bytes, 0, bytes.length);
                if (!(readCount > 0)) {
                    break;
                }
                bao.write(bytes, 0, readCount);
            }
            return bao.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileZipUtils.closeInput(stream);
            FileZipUtils.flushAndCloseOutput(bao);
        }

        return null;
    }

    /**
     * The target is overwritten, not appended to. A target that cannot be opened is ignored
     * without a log entry.
     */
    public static void zipFile(File targetFile, File src) {
        ZipOutputStream zipos = null;

        try {
            zipos = new ZipOutputStream(new FileOutputStream(targetFile, false));
            // The null path means the source's own name is never stored. A directory's children
            // land at the archive root, and a lone file gets a time-based name.
            addToZip(zipos, src, null, null);
        } catch (FileNotFoundException e1) {
            // ignore
        } catch (IOException e) {
            com.xiaomi.channel.commonutils.logger.Logger.log("zip file failure + " + e.getMessage());
        } finally {
            FileZipUtils.flushAndCloseOutput(zipos);
        }
    }

    /**
     * parentRelativePath is the entry name for a file or the prefix for a directory's children.
     * imageFileFilter limits which plain files are taken at this level and below. An IOException
     * is logged and ends only this call, so a caller's loop goes on to the next entry.
     */
    public static void addToZip(ZipOutputStream zipos, File targetFile, String parentRelativePath,
                                 FileFilter imageFileFilter) {
        FileInputStream streamInput = null;
        try {
            parentRelativePath = parentRelativePath == null ? "" : parentRelativePath;
            if (targetFile.isDirectory()) {
                File[] resFiles;
                if (imageFileFilter != null) {
                    resFiles = targetFile.listFiles(imageFileFilter);
                } else {
                    resFiles = targetFile.listFiles();
                }
                // A directory entry is written before its children; at the root its name is just
                // the separator.
                zipos.putNextEntry(new ZipEntry(parentRelativePath + File.separator));
                parentRelativePath = TextUtils.isEmpty(parentRelativePath) ? "" : parentRelativePath + File.separator;
                // Plain files go in first. Then each entry accepted by FileNameFilter is recursed
                // into with the same filter. The filter is passed as null for plain files because
                // listing them already applied it.
                for (int i = 0; resFiles != null && i < resFiles.length; i++) {
                    if (!resFiles[i].isDirectory()) {
                        addToZip(zipos, resFiles[i], parentRelativePath + resFiles[i].getName(), null);
                    }
                }
                File[] dirFiles = targetFile.listFiles(new FileNameFilter());
                if (dirFiles != null) {
                    for (File file : dirFiles) {
                        addToZip(zipos, file, parentRelativePath + file.getName(), imageFileFilter);
                    }
                }
            } else {
                ZipEntry zipEntry;
                if (!TextUtils.isEmpty(parentRelativePath)) {
                    zipEntry = new ZipEntry(parentRelativePath);
                } else {
                    // A file reached with an empty path is named after the current time in
                    // milliseconds plus ".txt".
                    Date now = new Date();
                    zipEntry = new ZipEntry(String.valueOf(now.getTime()) + ".txt");
                }
                // putNextEntry closes any previous entry, so files need no explicit closeEntry
                // between them. The data is then copied in 1 KB chunks.
                zipos.putNextEntry(zipEntry);
                streamInput = new FileInputStream(targetFile);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = streamInput.read(buffer)) != -1) {
                    zipos.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            com.xiaomi.channel.commonutils.logger.Logger.logError("zipFiction failed with exception:" + e.toString());
        } finally {
            FileZipUtils.closeInput(streamInput);
        }
    }

    /**
     * Flush and close sit in separate try blocks, so a failed flush still lets the stream be
     * closed.
     */
    public static void flushAndCloseOutput(OutputStream streamOut) {
        try {
            if (streamOut != null) {
                streamOut.flush();
            }
        } catch (IOException e) {
            // ignore
        }
        try {
            if (streamOut != null) {
                streamOut.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Like the other close helpers, a null argument does nothing and an IOException from close is
     * discarded.
     */
    public static void closeDescriptor(ParcelFileDescriptor fd) {
        try {
            if (fd != null) {
                fd.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public static void closeInput(InputStream streamInput) {
        try {
            if (streamInput != null) {
                streamInput.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public static void closeReader(Reader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public static void closeWriter(Writer writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
