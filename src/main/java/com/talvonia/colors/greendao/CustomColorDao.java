/*
 * greenDAO mapping between CustomColor and the CUSTOM_COLOR table, whose two integer columns are
 * _id, the primary key, and COLOR. The bind methods write an entity's fields to statement
 * parameters in column order. The read methods pull them back from a cursor at a base offset, so a
 * joined row can place this table's columns anywhere. DaoMaster calls the static create and drop
 * methods to build or remove the schema.
 */
package com.talvonia.colors.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.talvonia.colors.entity.CustomColor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CUSTOM_COLOR".
*/
public class CustomColorDao extends AbstractDao<CustomColor, Long> {

    public static final String TABLENAME = "CUSTOM_COLOR";

    /**
     * Properties of entity CustomColor.
    */
    public static class Properties {
        /**
         * Ordinals 0 and 1 must match both the column order in createTable and the offsets the
         * cursor readers add.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Color = new Property(1, int.class, "color", false, "COLOR");
    }

    public CustomColorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CUSTOM_COLOR\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"COLOR\" INTEGER NOT NULL );"); // 1: color
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CUSTOM_COLOR\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CustomColor entity) {
        stmt.clearBindings();
 
        // Statement parameters are 1-based, so id binds to 1 and color to 2.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getColor());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CustomColor entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getColor());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    @Override
    public CustomColor readEntity(Cursor cursor, int offset) {
        CustomColor entity = new CustomColor(
            cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1) // color
        );
        return entity;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(CustomColor entity, long rowId) {
        // Copies the SQLite row id into the entity so it holds its key right after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CustomColor entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public void readEntity(Cursor cursor, CustomColor entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setColor(cursor.getInt(offset + 1));
    }

    @Override
    public boolean hasKey(CustomColor entity) {
        // Because id is a primitive long, 0 stands for "no key yet", so a color saved with id 0
        // counts as keyless.
        return entity.getId() != 0;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
