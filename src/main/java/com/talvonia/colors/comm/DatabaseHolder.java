/*
 * Keeps one lazily created holder of a greenDAO session backed by the database file colors-db.
 * init must run before getDaoSession, which otherwise returns null. Each init call opens a new
 * helper and session and replaces the earlier ones.
 */
package com.talvonia.colors.comm;

import android.content.Context;

import com.talvonia.colors.greendao.DaoMaster;
import com.talvonia.colors.greendao.DaoSession;

public class DatabaseHolder {

    private DaoMaster.DevOpenHelper dbHelper;
    private DaoSession daoSession;

    private static DatabaseHolder instance;

    private DatabaseHolder() {
    }

    private static DatabaseHolder getInstance() {
        if (instance == null) {
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    instance = new DatabaseHolder();
                }
            }
        }
        return instance;
    }

    public static DaoSession getDaoSession() {
        return getInstance().daoSession;
    }

    public static void init(Context context) {
        // DevOpenHelper drops and recreates all tables whenever the schema version changes, as
        // DaoMaster shows.
        getInstance().dbHelper = new DaoMaster.DevOpenHelper(context, "colors-db");
        org.greenrobot.greendao.database.Database db = getInstance().dbHelper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        getInstance().daoSession = daoMaster.newSession();
    }
}
