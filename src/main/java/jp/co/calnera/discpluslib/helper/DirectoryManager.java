/*
 * Builds, and in some cases creates, per-user folder paths for downloaded content. Stored content
 * lives under the app files directory as userNo/type/contentId/ with an optional fileName segment:
 * the create methods pass the relative path to DirectoryUtil.makeDir and return it prefixed with
 * the files directory. Temporary and decrypted download data go through getDownloadTempPath under
 * the cache directory instead. The get methods only compute paths through DirectoryUtil without
 * creating anything. A contentId of 0, or a null or empty fileName, drops that segment.
 */
package jp.co.calnera.discpluslib.helper;

import com.raizlabs.android.dbflow.StringUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

public class DirectoryManager {
    private static final String TAG = "DirectoryManager";
    private static DirectoryManager instance = new DirectoryManager();

    // user directory.
    private static final String[] usreDirs = {DirectoryManager.MUSIC, DirectoryManager.MOVIE, DirectoryManager.BOOK, DirectoryManager.IMAGES};
    private static final String MUSIC = "Music";
    private static final String MOVIE = "Movie";
    private static final String BOOK  = "Book";
    private static final String IMAGES = "Images";

    // download temporary.
    private static final String TEMP = "temp";
    /**
     * TEMP and DEC are passed as the type segment, giving cache paths such as userNo/temp/12/ or
     * userNo/dec/12/.
     */
    private static final String DEC = "dec";

    private DirectoryManager() {
    }

    public static DirectoryManager getInstance() {
        return instance;
    }

    /**
     * Hands makeDir relative paths such as "U1" + SEPARATOR + "Music", one for each of the four
     * names, and returns true whatever makeDir does.
     */
    public boolean createUserDir(String userNo) {

        List<String> paths = new ArrayList<>();
        for (String dir : usreDirs) {
            StringBuffer path = new StringBuffer();
            path.append(userNo).append(DirectoryUtil.SEPARATOR).append(dir);
            paths.add(path.toString());
        }
        DirectoryUtil.makeDir(paths);

        return true;
    }

    /**
     * Only computes the absolute cache path; use createDownloadTemp to make the folder.
     */
    public String getDownloadTemp(String userNo, int contentId) {
        return getDownloadTempPath(userNo, TEMP, contentId, true);
    }

    public String createDownloadTemp(String userNo, int contentId) {
        return createTempContentDir(userNo, TEMP, contentId);
    }

    public String getDownloadDecrypted(String userNo, int contentId) {
        return getDownloadTempPath(userNo, DEC, contentId, true);
    }

    public String createDownloadDecrypted(String userNo, int contentId) {
        return createTempContentDir(userNo, DEC, contentId);
    }

    // for Music
    public String createMusicContentDir(String userNo, int contentId) {
        return createContentDir(userNo, MUSIC, contentId);
    }

    public String createMusicTempContentDir(String userNo, int contentId) {
        return createTempContentDir(userNo, MUSIC, contentId);
    }

    // for Movie
    public String createMovieContentDir(String userNo, int contentId) {
        return createContentDir(userNo, MOVIE, contentId);
    }

    public String createMovieDetailContentDir(String userNo, int contentId, String fileName) {
        return createContentDir(userNo, MOVIE, contentId, fileName);
    }

    public String createMovieTempContentDir(String userNo, int contentId) {
        return createTempContentDir(userNo, MOVIE, contentId);
    }

    // for Book
    public String createBookletContentDir(String userNo, int contentId) {
        return createContentDir(userNo, BOOK, contentId);
    }

    public String createBookletTempContentDir(String userNo, int contentId) {
        return createTempContentDir(userNo, BOOK, contentId);
    }

    // for Image
    public String createImageContentDir(String userNo) {
        return createContentDir(userNo, IMAGES);
    }

    private String createContentDir(String userNo, String type) {
        return createContentDir(userNo, type, 0, null);
    }

    private String createContentDir(String userNo, String type, int contentId) {
        return createContentDir(userNo, type, contentId, null);
    }

    /**
     * Builds the same path twice: the relative form without the cache root goes to makeCacheDir,
     * and the form prefixed with the cache root is returned.
     */
    private String createTempContentDir(String userNo, String type, int contentId) {
        List<String> paths = new ArrayList<>();
        paths.add(getDownloadTempPath(userNo, type, contentId, false));
        DirectoryUtil.makeCacheDir(paths);

        return getDownloadTempPath(userNo, type, contentId, true);
    }

    /**
     * With rootDir true, userNo "U1", type "temp" and contentId 12, and SEPARATOR written as /,
     * this gives cacheDir/U1/temp/12/; with contentId 0 it gives cacheDir/U1/temp/. The result
     * always ends with a separator.
     */
    private String getDownloadTempPath(String userNo, String type, int contentId, boolean rootDir) {

        StringBuilder path = new StringBuilder();
        if (rootDir) {
            path.append(ExtendedApplication.getCacheFilesDirPath());
            path.append(DirectoryUtil.SEPARATOR);
        }
        path.append(userNo);
        path.append(DirectoryUtil.SEPARATOR);
        path.append(type);
        path.append(DirectoryUtil.SEPARATOR);
        if (contentId != 0) {
            path.append(String.valueOf(contentId));
            path.append(DirectoryUtil.SEPARATOR);
        }

        return path.toString();
    }

    /**
     * For example, createMovieDetailContentDir("U1", 5, "a") creates U1/Movie/5/a/ and returns the
     * files directory, a separator, then that path.
     */
    private String createContentDir(String userNo, String type, int contentId, String fileName) {

        StringBuilder path = new StringBuilder();

        path.append(userNo);
        path.append(DirectoryUtil.SEPARATOR);
        path.append(type);
        path.append(DirectoryUtil.SEPARATOR);
        if (contentId != 0) {
            path.append(String.valueOf(contentId));
            path.append(DirectoryUtil.SEPARATOR);
        }
        if (StringUtils.isNotNullOrEmpty(fileName)) {
            path.append(String.valueOf(fileName));
            path.append(DirectoryUtil.SEPARATOR);
        }
        List<String> paths = new ArrayList<>();
        paths.add(path.toString());
        DirectoryUtil.makeDir(paths);

        return ExtendedApplication.getFilesDirPath() + DirectoryUtil.SEPARATOR + path.toString();
    }

    public String getMusicPath(String userNo, int contentId) {
        return getContentPath(userNo, MUSIC, contentId);
    }

    public String getMoviePath(String userNo, int contentId) {
        return getContentPath(userNo, MOVIE, contentId);
    }

    public String getBookletPath(String userNo, int contentId) {
        return getContentPath(userNo, BOOK, contentId);
    }

    public String getImagePath(String userNo) {
        return getContentPath(userNo, IMAGES);
    }

    private String getContentPath(String userNo, String type) {
        return getContentPath(userNo, type, 0, null);
    }

    private String getContentPath(String userNo, String type, int contentId) {
        return getContentPath(userNo, type, contentId, null);
    }

    /**
     * Collects the segments in order and lets DirectoryUtil.getDirPath join them. Unlike the
     * create methods, no folder is made.
     */
    private String getContentPath(String userNo, String type, int contentId, String fileName) {
        List<String> dirs = new ArrayList<>();
        dirs.add(userNo);
        dirs.add(type);

        if (contentId != 0) {
            dirs.add(String.valueOf(contentId));
        }

        if (StringUtils.isNotNullOrEmpty(fileName)) {
            dirs.add(fileName);
        }

        return DirectoryUtil.getDirPath(dirs);
    }

    /**
     * Same segment rules as getContentPath, but resolved through DirectoryUtil.getCacheDirPath.
     */
    private String getContentCachePath(String userNo, String type, int contentId, String fileName) {
        List<String> dirs = new ArrayList<>();
        dirs.add(userNo);
        dirs.add(type);

        if (contentId != 0) {
            dirs.add(String.valueOf(contentId));
        }

        if (StringUtils.isNotNullOrEmpty(fileName)) {
            dirs.add(fileName);
        }

        return DirectoryUtil.getCacheDirPath(dirs);
    }

    /**
     * Resolves userNo/type/contentId with getContentPath, where type is whatever string the caller
     * passes, and deletes it through DirectoryUtil. A contentId of 0 targets the whole type
     * folder.
     */
    public void deleteDownloadTmp(String userNo, int contentId, String type) {
        String contentPath = getContentPath(userNo, type, contentId);
        DirectoryUtil.delete(contentPath);
    }
}
