/*
 * Describes the DBFlow database named discplus. The constructor registers this definition with the
 * shared DatabaseHolder under twelve model classes. It then fills the base class's three lookups
 * for each model: the model list, the table-name map and the adapter map. The overrides fix the
 * remaining settings as constants: version 1, no foreign keys, file-backed, no backup and no
 * consistency checks.
 */
package com.raizlabs.android.dbflow.config;

import jp.co.calnera.discpluslib.models.DBAuditionModel;
import jp.co.calnera.discpluslib.models.DBAuditionModel_Adapter;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBContentsModel_Adapter;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel_Adapter;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel_Adapter;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel_Adapter;
import jp.co.calnera.discpluslib.models.DBNotificationModel;
import jp.co.calnera.discpluslib.models.DBNotificationModel_Adapter;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBPackageModel_Adapter;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.models.DBSettingModel_Adapter;
import jp.co.calnera.discpluslib.models.DBTrackModel;
import jp.co.calnera.discpluslib.models.DBTrackModel_Adapter;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel_Adapter;
import jp.co.calnera.discpluslib.models.DBUserModel;
import jp.co.calnera.discpluslib.models.DBUserModel_Adapter;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel_Adapter;
import jp.co.calnera.discpluslib.models.MyDatabase;

/**
 * This is generated code. Please do not modify
 */
public final class MyDatabasediscplus_Database extends DatabaseDefinition {
    /**
     * All holder registrations run first, and the per-model entries follow. Each adapter is built
     * with both the holder and this definition.
     */
    public MyDatabasediscplus_Database(DatabaseHolder inHolder) {
        super();
        // Maps each model class in the shared holder to this definition.
        inHolder.putDatabaseForTable(DBTrackModel.class, this);
        inHolder.putDatabaseForTable(DBDownloadHistoryModel.class, this);
        inHolder.putDatabaseForTable(DBContentsModel.class, this);
        inHolder.putDatabaseForTable(DBUserPackageModel.class, this);
        inHolder.putDatabaseForTable(DBDownloadModel.class, this);
        inHolder.putDatabaseForTable(DBAuditionModel.class, this);
        inHolder.putDatabaseForTable(DBSettingModel.class, this);
        inHolder.putDatabaseForTable(DBNotificationModel.class, this);
        inHolder.putDatabaseForTable(DBPackageModel.class, this);
        inHolder.putDatabaseForTable(DBUserContentsModel.class, this);
        inHolder.putDatabaseForTable(DBUserModel.class, this);
        inHolder.putDatabaseForTable(DBDownloadDetailsModel.class, this);


        // Each model needs three entries kept in step: its class in models, its table name in
        // modelTableNames (for example "track" maps to DBTrackModel) and its generated adapter in
        // modelAdapters. A new table needs all three plus its holder call above.
        models.add(DBTrackModel.class);
        modelTableNames.put("track", DBTrackModel.class);
        modelAdapters.put(DBTrackModel.class, new DBTrackModel_Adapter(inHolder, this));

        models.add(DBDownloadHistoryModel.class);
        modelTableNames.put("download_history", DBDownloadHistoryModel.class);
        modelAdapters.put(DBDownloadHistoryModel.class, new DBDownloadHistoryModel_Adapter(inHolder, this));

        models.add(DBContentsModel.class);
        modelTableNames.put("contents", DBContentsModel.class);
        modelAdapters.put(DBContentsModel.class, new DBContentsModel_Adapter(inHolder, this));

        models.add(DBUserPackageModel.class);
        modelTableNames.put("user_package", DBUserPackageModel.class);
        modelAdapters.put(DBUserPackageModel.class, new DBUserPackageModel_Adapter(inHolder, this));

        models.add(DBDownloadModel.class);
        modelTableNames.put("download", DBDownloadModel.class);
        modelAdapters.put(DBDownloadModel.class, new DBDownloadModel_Adapter(inHolder, this));

        models.add(DBAuditionModel.class);
        // Table names are literal strings and need not match the class name. Here "auditions" is
        // plural for DBAuditionModel, and "settings" below is plural for DBSettingModel.
        modelTableNames.put("auditions", DBAuditionModel.class);
        modelAdapters.put(DBAuditionModel.class, new DBAuditionModel_Adapter(inHolder, this));

        models.add(DBSettingModel.class);
        modelTableNames.put("settings", DBSettingModel.class);
        modelAdapters.put(DBSettingModel.class, new DBSettingModel_Adapter(inHolder, this));

        models.add(DBNotificationModel.class);
        modelTableNames.put("notification", DBNotificationModel.class);
        modelAdapters.put(DBNotificationModel.class, new DBNotificationModel_Adapter(inHolder, this));

        models.add(DBPackageModel.class);
        modelTableNames.put("package", DBPackageModel.class);
        modelAdapters.put(DBPackageModel.class, new DBPackageModel_Adapter(inHolder, this));

        models.add(DBUserContentsModel.class);
        modelTableNames.put("user_contents", DBUserContentsModel.class);
        modelAdapters.put(DBUserContentsModel.class, new DBUserContentsModel_Adapter(inHolder, this));

        models.add(DBUserModel.class);
        modelTableNames.put("user", DBUserModel.class);
        modelAdapters.put(DBUserModel.class, new DBUserModel_Adapter(inHolder, this));

        models.add(DBDownloadDetailsModel.class);
        modelTableNames.put("download_details", DBDownloadDetailsModel.class);
        modelAdapters.put(DBDownloadDetailsModel.class, new DBDownloadDetailsModel_Adapter(inHolder, this));

    }

    @Override
    public final Class<?> getAssociatedDatabaseClassFile() {
        // Ties this definition to the MyDatabase class in the models package.
        return MyDatabase.class;
    }

    @Override
    public final boolean isForeignKeysSupported() {
        // Reports foreign keys as unsupported for this database.
        return false;
    }

    @Override
    public final boolean isInMemory() {
        // The database is stored as a file, not kept in memory.
        return false;
    }

    @Override
    public final boolean backupEnabled() {
        // Backup is reported as disabled.
        return false;
    }

    @Override
    public final boolean areConsistencyChecksEnabled() {
        // Consistency checks are reported as disabled.
        return false;
    }

    @Override
    public final int getDatabaseVersion() {
        // Schema version 1; changing the tables would normally go with raising this number.
        return 1;
    }

    @Override
    public final String getDatabaseName() {
        {
            // The name under which this database is identified.
            return "discplus";
        }
    }


}
