package jp.co.calnera.discpluslib.utilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.calnera.discpluslib.helper.exception.DPException;

/**
 * 解凍クラス: extracts a zip archive into a directory, keeping the archive's folders.
 */
public class UnzipUtil {

    private static final String TAG = "UnzipUtil";

    /**
     * @param dirPath directory the entries are written under; created when missing
     * @param zipPath the archive
     * @throws DPException when the archive can't be read or an entry can't be written
     */
    public static void execute(String dirPath, String zipPath) throws DPException {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dirPath, entry.getName());
                String base = new File(dirPath).getCanonicalPath();
                String target = file.getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    throw new IOException("entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + zipPath, e);
            throw new DPException();
        }
    }
}
