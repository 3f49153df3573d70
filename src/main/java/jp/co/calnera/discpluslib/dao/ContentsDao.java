package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBContentsModel_Table;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel_Table;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel_Table;

/**
 * A class that has methods to access to the information
 * of 'contents' table.
 * @see {@link DBContentsModel}
 */
public class ContentsDao {

    /**
     * insert one record to contents table with data object.
     *
     * @param dbContentsModel {@link DBContentsModel} object to insert.
     * @return {@link DBContentsModel} object, that means the saved record in the table.
     * @throws DPException To catch unsuccessful of inserting,
     * throw the exception with error code 462.
     */
    public DBContentsModel insert(DBContentsModel dbContentsModel) throws DPException {
        // save() inserts or updates, so passing an existing id overwrites that row instead of
        // failing.
        ModelAdapter<DBContentsModel> modelAdapter = dbContentsModel.getModelAdapter();
        if(!modelAdapter.getModelSaver().save(dbContentsModel)){
            throw new DPException("462");
        }
        return dbContentsModel;
    }

    /**
     * find one or null record in contents table with data object.
     * This requires the id of the data.
     *
     * @param dbContentsModel {@link DBContentsModel} object to find.
     * @return {@link DBContentsModel} object, null means the row is not exists.
     */
    public DBContentsModel findOne(DBContentsModel dbContentsModel) {
        // Lookup is by id only; other fields of the argument are ignored. Returns null when no row
        // matches.
        DBContentsModel contentsModel = SQLite.select()
                .from(DBContentsModel.class)
                .where(DBContentsModel_Table.id.is(dbContentsModel.getId()))
                .querySingle();
        return contentsModel;
    }

    /**
     * find all of rows in content table with data object.
     * This requires package id, and it causes select all columns of the rows.
     *
     * @param dbContentsModel {@link DBContentsModel} object to find.
     * @return {@link List<DBContentsModel>} object, empty list means the row is not exists.
     */
    public List<DBContentsModel> findBelongsTo(DBContentsModel dbContentsModel) {
        Where<DBContentsModel> where = SQLite.select()
                .from(DBContentsModel.class)
                .where(DBContentsModel_Table.package_id.is(dbContentsModel.getPackageId()));
        return where.queryList();
    }

    /**
     * find all of rows in content table which matched the current user and the package.
     *
     * @param packageId integer of packageId.
     * @return List<{@link DBContentsModel}> object, empty list means the row is not exists.
     */
    public List<DBContentsModel> findWithRelativeTablesStrictly(int packageId) {

        // Joins contents to user_contents on content id and to user_package on package id. It
        // keeps rows whose user-package belongs to the current app user and whose package matches.
        // The last condition compares the two app_user_id columns so a user-contents row is paired
        // only with the same user's package row. Several matching join rows give repeated contents
        // entries.
        List<DBContentsModel> contentsModels = SQLite.select()
                .from(DBContentsModel.class)
                .innerJoin(DBUserContentsModel.class).on(
                        DBContentsModel_Table.id.withTable().is(
                                DBUserContentsModel_Table.content_id.withTable()
                        )
                )
                .innerJoin(DBUserPackageModel.class).on(
                        DBUserContentsModel_Table.package_id.withTable().is(
                                DBUserPackageModel_Table.package_id.withTable()
                        )
                )
                .where(
                        Condition.column(
                                DBUserPackageModel_Table.app_user_id.withTable().getNameAlias()
                        ).eq(
                                CurrentUserHelper.getInstance().getAppUserId()
                        )
                )
                .and(
                        Condition.column(
                                DBUserContentsModel_Table.package_id.withTable().getNameAlias()
                        ).eq(
                                packageId
                        )
                )
                .and(
                        Condition.column(
                                DBUserContentsModel_Table.app_user_id.withTable().getNameAlias()
                        ).eq(
                                DBUserPackageModel_Table.app_user_id.withTable().getNameAlias()
                        )
                )
                .queryList();

        return contentsModels;
    }

    /**
     * update the row in contents table with data object.
     *
     * @param dbContentsModel {@link DBContentsModel} object to update.
     * @throws DPException To catch unsuccessful update,
     * throw the exception with error code 463.
     */
    public void update(DBContentsModel dbContentsModel) throws DPException {
        ModelAdapter<DBContentsModel> modelAdapter = dbContentsModel.getModelAdapter();
        // Same save() call as insert; only the error code differs (463).
        if(!modelAdapter.getModelSaver().save(dbContentsModel)){
            throw new DPException("463");
        }
    }
    /**
     * find one record of minimum download-end-date. This is only for download
     *
     * This method returns the record of minimum download-end-date.
     *
     * @param packageId
     * @return {@link DBContentsModel} model of minimun-download-end-date record.
     */
    public DBContentsModel findMinAvailableDate(int packageId) {
        // Ascending order is on the stored string, so the earliest date comes first only if the
        // format sorts lexically. Empty end dates are excluded because "" would sort before every
        // date. Returns null when no row qualifies.
        return SQLite.select()
                .from(DBContentsModel.class)
                .where(DBContentsModel_Table.package_id.is(packageId))
                .and(DBContentsModel_Table.download_enddate.isNot(""))
                .orderBy(DBContentsModel_Table.download_enddate, true)
                .querySingle();
    }

}
