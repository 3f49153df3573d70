/*
 * Builds a BookletEntity for a content id by loading the content row, deriving the reading
 * direction from its display value, and composing the path of the booklet PDF inside the current
 * user's booklet directory.
 */
package jp.co.calnera.discpluslib.service;

import android.util.Log;

import java.util.Formatter;

import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.entity.BookletEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

public class BookletService {
    private static final String TAG = "BookletService";

    private static final String BOOKLET_DIRECTION_LTR = "Left";
    private static final String BOOKLET_DIRECTION_RTL = "Right";

    private static final String FILE_EXT = "%d.pdf";

    public BookletEntity getBookletEntity(int contentId) throws DPException {
        try {

            ContentsDao cntentsDao = new ContentsDao();
            DBContentsModel contentsModel = new DBContentsModel();
            contentsModel.setId(contentId);
            // The lookup model carries only the id, which serves as the search key.
            DBContentsModel resultContentsModel = cntentsDao.findOne(contentsModel);

            BookletEntity resultEntity = new BookletEntity(resultContentsModel.getId());
            resultEntity.setDocumentTitle(resultContentsModel.getTitle());
            // Only an exact "Right" gives right-to-left with reverse set; any other value, null
            // included, falls back to "Left".
            if (BOOKLET_DIRECTION_RTL.equals(resultContentsModel.getDisplay())) {
                resultEntity.setDisplay(BOOKLET_DIRECTION_RTL);
                resultEntity.setReverse(true);
            } else {
                resultEntity.setDisplay(BOOKLET_DIRECTION_LTR);
                resultEntity.setReverse(false);
            }

            StringBuffer path = new StringBuffer();

            String bookletDir = DirectoryManager.getInstance().getBookletPath(
                    CurrentUserHelper.getInstance().getUserNo(), contentId);

            Log.d(TAG, "bookletDir : [ " + bookletDir + " ]");

            path.append(bookletDir);
            path.append(DirectoryUtil.SEPARATOR);
            Formatter fm = new Formatter();
            // Formatter accumulates its output and append takes its text, so contentId 12 adds
            // "12.pdf" after the separator.
            path.append(fm.format(FILE_EXT, contentId));

            Log.d(TAG, "bookletDirPath : [ " + path.toString() + " ]");
            resultEntity.setDocumentPath(path.toString());

            return resultEntity;
        } catch (Exception e) {
            throw new DPException();
        }
    }
}
