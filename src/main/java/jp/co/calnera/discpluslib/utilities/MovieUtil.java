/*
 * Builds the playback path for a downloaded movie. It finds the first .xml file in the user's
 * movie directory for the content, then forms "<name>.mpd?title=...&wvstreamid=...&ticket=...",
 * filling the values in order with the xml file name, the URL-encoded title and the content hash.
 * DirectoryUtil.getDirPath then joins the base path, the file name and that string. The method
 * throws DPException with distinct codes when no xml file exists, when the hash is null, or when
 * encoding fails.
 */
package jp.co.calnera.discpluslib.utilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.calnera.discpluslib.entity.detailcontents.CDContentInfoEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.exception.DPException;

public class MovieUtil {
    private static final String EXCLUDER_FILE_EXT = ".xml";
    private static final String EXCLUDER_MOVIE_FILE_EXT = ".mpd";
    private static final String TITLE_URL_ENCODE = "UTF-8";
    /**
     * The keys are paired with intentPrams by position, so both lists must keep the same order and
     * length.
     */
    private static final List<String> intentParamKeys = Arrays.asList(
            "title",
            "wvstreamid",
            "ticket"
    );


    /**
     * 映像データの格納されているパスからXMLファイル名を検索し、
     * マニフェストファイルのパスを返す
     */
    public static String getMoviePath(
            CDContentInfoEntity content
    ) throws DPException {

        try {
            List<String> intentPrams = new ArrayList<>();
            final DirectoryManager directoryManager = DirectoryManager.getInstance();
            String userNo = CurrentUserHelper.getInstance().getUserNo();
            String basePath = directoryManager.getMoviePath(userNo, content.getId());

            File file = new File(basePath);
            // listFiles returns null when the path is not a readable directory. That case is
            // treated as no xml file found.
            File[] list = file.listFiles();
            String movieFileName = "";

            if (list != null) {
                for (File f : list) {
                    // The first matching file in listFiles order wins, and that order is not
                    // specified.
                    if (f.isFile() && f.getName().endsWith(EXCLUDER_FILE_EXT)) {
                        movieFileName = f.getName();
                        break;
                    }
                }
            }

            if ("".equals(movieFileName)) {
                throw new DPException("862");

            }

            intentPrams.add(movieFileName);

            // A null title is encoded as an empty string.
            String title = content.getTitle() != null ? content.getTitle() : "";
            // URLEncoder turns spaces into '+', so "My Movie" becomes "My+Movie".
            String movieTitle = URLEncoder.encode(title, TITLE_URL_ENCODE);
            intentPrams.add(movieTitle);

            if (content.getHash() == null) {
                throw new DPException("863");
            }

            intentPrams.add(content.getHash());

            StringBuffer intent = new StringBuffer();
            // The name keeps its .xml extension, so a.xml yields "a.xml.mpd?".
            intent.append(movieFileName);
            intent.append(EXCLUDER_MOVIE_FILE_EXT);
            intent.append("?");

            int intintParamsLength = intentPrams.size();
            for (int i = 0; i < intintParamsLength; i++) {
                String key = intentParamKeys.get(i);
                String param = intentPrams.get(i);
                intent.append(key);
                intent.append("=");
                intent.append(param);

                // "&" is placed only between pairs, never after the last one.
                if (i < intintParamsLength - 1) {
                    intent.append("&");
                }
            }

            return DirectoryUtil.getDirPath(
                    Arrays.asList(
                            basePath,
                            movieFileName,
                            intent.toString()
                    )
            );

        } catch (DPException regeneratedEx) {
            // Rethrown unchanged so that the 862 and 863 codes reach the caller.
            throw regeneratedEx;

        } catch (UnsupportedEncodingException e) {
            throw new DPException("864");

        }
    }

}
