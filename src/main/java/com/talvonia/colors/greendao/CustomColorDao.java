package com.talvonia.colors.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.talvonia.colors.entity.CustomColor;

import org.a.a.a.c_2;
import org.a.a.g;

/**
 * DAO for table "CUSTOM_COLOR".
*/
public class CustomColorDao extends org.a.a.a_2<CustomColor, Long> {

    public static final String TABLENAME = "CUSTOM_COLOR";

    /**
     * Properties of entity CustomColor.
    */
    public static class Properties {
        public final static g Id = new g(0, long.class, "id", true, "_id");
        public final static g Color = new g(1, int.class, "color", false, "COLOR");
    }

    public CustomColorDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table does nothing; with false, it fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.a("CREATE TABLE " + constraint + "\"CUSTOM_COLOR\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"COLOR\" INTEGER NOT NULL );"); // 1: color
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.a.a.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CUSTOM_COLOR\"";
        db.a(sql);
    }

    @Override
    protected final void a(SQLiteStatement stmt, CustomColor entity) {
        stmt.clearBindings();
 
        // Bind indices are 1-based and follow the column order of the CREATE TABLE: 1 is _id, 2 is
        // COLOR.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getColor());
    }

    @Override
    protected final void a(c_2 stmt, CustomColor entity) {
        // Bindings are cleared first so that no value from an earlier row lingers on the reused
        // statement.
        stmt.c();
 
        stmt.a(1, entity.getId());
        stmt.a(2, entity.getColor());
    }

    @Override
    public Long c(Cursor cursor, int offset) {
        // The key is read from column 0 relative to offset, so this also works when the entity's
        // columns start further into a joined cursor.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public CustomColor d(Cursor cursor, int offset) {
        // Both columns are NOT NULL, so they are read without null checks; the argument order must
        // match the entity constructor.
        CustomColor entity = new CustomColor(
            cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1) // color
        );
        return entity;
    }
    
    @Override
    protected final Long a(CustomColor entity, long rowId) {
        // After an insert, the generated row id is written back into the entity so the caller's
        // object carries its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long a(CustomColor entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean a() {
        return true;
    }
    
}
