package com.talvonia.colors.greendao;

import android.content.Context;
import android.util.Log;

import org.a.a.b.d;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends org.a.a.b_2 {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.a.a.a.a_2 db, boolean ifNotExists) {
        CustomColorDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.a.a.a.a_2 db, boolean ifExists) {
        CustomColorDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends org.a.a.a.b_2 {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void a(org.a.a.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Tables are created without IF NOT EXISTS because this runs only on a fresh database.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void a(org.a.a.a.a_2 db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table is dropped and then recreated empty, so all stored custom colours are
            // lost on any version change.
            dropAllTables(db, true);
            a(db);
        }
    }

    public DaoMaster(org.a.a.a.a_2 db) {
        super(db, SCHEMA_VERSION);
        // Each DAO class must be registered here, or newSession finds no config for it.
        a(CustomColorDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(a, d.Session, c);
    }
    
}
