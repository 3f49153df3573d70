/*
 * Checks the rules the DAO layer keeps, against the app's real SQLite database under Robolectric:
 * save-or-insert by key, autoincrement ids, joins limited to one user, ordering with limit and
 * offset, status filters and transaction rollback. Before each test, logIn inserts a user through
 * UserDao and makes it current, and the helpers user and pkg seed more rows. Because user makes
 * each new user current, a test that creates a second user must save the first one again before
 * running queries for the logged-in user.
 */
package jp.co.calnera.discpluslib.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBExecutionCallback;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.models.MyDatabase;

/** The rules the DAOs rest on, against the real SQLite of the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    /**
     * The user inserted by logIn, kept so that a test can make it current again after creating
     * another user.
     */
    private DBUserModel user;

    /**
     * The app user id of that user, read back after UserDao has inserted the row; it is the owner
     * id that every test uses for its own rows.
     */
    private int me;

    @Before
    public void logIn() throws DPException {
        user = user("a@example.com");
        me = user.getAppUserId();
    }

    static DBUserModel user(String address) throws DPException {
        DBUserModel user = new DBUserModel();
        user.setId(address);
        user.setPassword("pw");
        user.setUserNo("U" + address.length());
        new UserDao().insert(user);
        CurrentUserHelper.getInstance().save(user);
        return user;
    }

    /**
     * Seeds a package row with a release date and kana title, plus a user-package link to owner.
     * The paging test passes me + 1 as owner, so the owner does not have to be an inserted user.
     */
    static void pkg(int id, String releaseDate, String kana, int owner) throws DPException {
        DBPackageModel p = new DBPackageModel();
        p.setId(id);
        p.setReleaseDate(releaseDate);
        p.setTitleKana(kana);
        new PackageDao().insert(p);
        DBUserPackageModel up = new DBUserPackageModel();
        up.setAppUserId(owner);
        up.setPackageId(id);
        new UserPackageDao().insert(up);
    }

    @Test
    public void saveUpdatesTheRowWithTheSameKeyAndInsertsOtherwise() throws DPException {
        // Inserting WIFI_ONLY and then updating it to 0 changes that row in place. Saving the same
        // model under NOT_SLEEP adds a row because the key differs, so the DL category ends up
        // with two settings.
        SettingsDao dao = new SettingsDao();
        DBSettingModel s = new DBSettingModel();
        s.setAppUserId(me);
        s.setCategoryCode("DL");
        s.setKey("WIFI_ONLY");
        s.setValue("1");
        dao.insertDefaultSetting(s);
        s.setValue("0");
        dao.updateKeyValue(s);
        s.setKey("NOT_SLEEP");
        dao.updateKeyValue(s);
        assertEquals(2, dao.findBelongsTo(s).size());
        s.setKey("WIFI_ONLY");
        assertEquals("0", dao.findOne(s).getValue());

        // An autoincrement row gets its id on insert; a later save of that id updates it.
        DownloadDao downloads = new DownloadDao();
        // The second constructor argument is the content id (7 here), as the status test's
        // getContentId check shows for its own rows.
        DBDownloadModel d = new DBDownloadModel(me, 7, "Music", "t", 10L);
        downloads.insert(d);
        assertTrue(d.getId() > 0);
        d.setProgressRate(50);
        downloads.update(d);
        // One row after an insert followed by an update shows that update changed the row instead
        // of adding a second one.
        assertEquals(1, downloads.findTotalCount(d));
        assertEquals(50, downloads.findPrimaryOne(d).getProgressRate());
        d.setTmpFileSize(30);
        // Two progress saves of 30 are expected to leave 60, so updateProgress adds tmpFileSize to
        // the stored value instead of replacing it.
        downloads.updateProgress(d);
        downloads.updateProgress(d);
        assertEquals(60, downloads.findPrimaryOne(d).getTmpFileSize());

        downloads.delete(d);
        assertNull(downloads.findPrimaryOne(d));
        // Deleting a row that is already gone must raise DPException with error code 404 rather
        // than pass silently.
        try {
            downloads.delete(d);
            fail();
        } catch (DPException e) {
            assertEquals("404", e.getErrorCode());
        }
    }

    @Test
    public void joinsKeepOnlyTheRowsOfTheUser() throws DPException {
        int other = user("other@example.com").getAppUserId();
        CurrentUserHelper.getInstance().save(user);
        // Package 1 and content 10 belong to the other user, while package 2 and content 11 belong
        // to me.
        pkg(1, "2020/01/01", "a", other);
        pkg(2, "2020/01/02", "b", me);
        // Content 10 goes under package 1 and is held by the other user; content 11 goes under
        // package 2 and is held by me.
        for (int contentId = 10; contentId <= 11; contentId++) {
            DBContentsModel c = new DBContentsModel();
            c.setId(contentId);
            c.setPackageId(contentId == 10 ? 1 : 2);
            new ContentsDao().insert(c);
            DBUserContentsModel uc = new DBUserContentsModel(c.getPackageId(), contentId);
            uc.setAppUserId(contentId == 10 ? other : me);
            new UserContentsDao().insert(uc);
        }

        // Looking up by package id returns only contents the current user holds, so package 2
        // gives content 11 and package 1 gives nothing.
        List<DBContentsModel> mine = new ContentsDao().findWithRelativeTablesStrictly(2);
        assertEquals(1, mine.size());
        assertEquals(11, mine.get(0).getId());
        assertTrue(new ContentsDao().findWithRelativeTablesStrictly(1).isEmpty());

        // The constructor argument is the package id, which is changed to 1 below; the package
        // lookup must also be empty for a package the user does not own.
        DBUserPackageModel ask = new DBUserPackageModel(2);
        assertNotNull(new PackageDao().findOneWithLoggedIn(ask));
        ask.setPackageId(1);
        assertNull(new PackageDao().findOneWithLoggedIn(ask));
    }

    @Test
    public void orderLimitAndOffsetPageTheList() throws DPException {
        // Newest release first, the order is 4, 1, 3, 2, and package 4 belongs to me + 1.
        pkg(1, "2020/01/03", "c", me);
        pkg(2, "2020/01/01", "b", me);
        pkg(3, "2020/01/02", "a", me);
        pkg(4, "2020/01/04", "d", me + 1);

        // Skipping 1 and taking 2 from 4, 1, 3, 2 gives 1, 3. This shows that findAll ranks
        // package 4 as well, even though another user owns it.
        List<DBPackageModel> page = new PackageDao().findAll(2, 1, PackageDao.PackageSortType.RELEASE_DATE_DESC);
        assertEquals(2, page.size());
        assertEquals(1, page.get(0).getId());
        assertEquals(3, page.get(1).getId());

        DBUserPackageModel mine = new DBUserPackageModel(0);
        // Kana ascending over my three packages is 3 (a), 2 (b), 1 (c); with arguments 0 and 1 the
        // expected result drops the first and keeps 2, 1.
        List<DBPackageModel> owned = new UserPackageDao().findAllUserPackageDetail(
                mine, 0, 1, PackageDBListSort.KANA, PackageAPIListOrder.ASC);
        assertEquals(2, owned.size());
        assertEquals(2, owned.get(0).getId());
        assertEquals(1, owned.get(1).getId());
    }

    @Test
    public void countAndInMatchOnlyWaitingRows() throws DPException {
        DownloadDao dao = new DownloadDao();
        // Three rows: one paused through PAUSE_DATE, one marked FAILURE, and one left as the
        // constructor sets it.
        DBDownloadModel paused = new DBDownloadModel(me, 1, "Music", "p", 1L);
        paused.setUpdateTime(DownloadDao.PAUSE_DATE);
        dao.insert(paused);
        DBDownloadModel failed = new DBDownloadModel(me, 2, "Music", "f", 1L);
        failed.setExecStatus(DownloadStatus.FAILURE.toInt());
        dao.insert(failed);
        DBDownloadModel waiting = new DBDownloadModel(me, 3, "Music", "w", 1L);
        dao.insert(waiting);

        // The total counts all three rows, but findExecuteOne passes over the paused and failed
        // rows and picks content 3.
        assertEquals(3, dao.findTotalCount(waiting));
        assertFalse(dao.findSame(waiting));
        assertEquals(3, dao.findExecuteOne(waiting).getContentId());
        assertNotNull(dao.findOne(waiting));
    }

    @Test
    public void aFailedTransactionRollsBack() throws DPException {
        // The callback inserts a row and then throws. execTransaction must pass the DPException on
        // with its code, and the insert must be undone, so no row is counted afterwards.
        final DownloadDao dao = new DownloadDao();
        final DBDownloadModel d = new DBDownloadModel(me, 9, "Book", "b", 1L);
        try {
            MyDatabase.execTransaction(new DBExecutionCallback() {
                @Override
                public void execute() throws DPException {
                    dao.insert(d);
                    throw new DPException("999");
                }
            });
            fail();
        } catch (DPException e) {
            assertEquals("999", e.getErrorCode());
        }
        assertEquals(0, dao.findTotalCount(d));
    }
}
