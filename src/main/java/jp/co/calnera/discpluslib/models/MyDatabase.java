/*
 * Declares the DBFlow database and runs caller work inside one write transaction.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import jp.co.calnera.discpluslib.helper.exception.DPException;

@Database(name = MyDatabase.NAME, version = MyDatabase.VERSION)
public class MyDatabase {

    public static final String NAME = "discplus";

    public static final int VERSION = 1;


    public static void execTransaction(DBExecutionCallback execution) throws DPException {

        DatabaseWrapper database = FlowManager.getDatabase(MyDatabase.class).getWritableDatabase();

        try {

            database.beginTransaction();

            //数据库操作
            execution.execute();

            // This is marked only after execute returns, so if execute throws, the finally block
            // ends the transaction without success and SQLite rolls back what the callback wrote.
            database.setTransactionSuccessful();


        } catch (DPException e) {

            throw e;
        } finally {

            database.endTransaction();

        }

    }
}
