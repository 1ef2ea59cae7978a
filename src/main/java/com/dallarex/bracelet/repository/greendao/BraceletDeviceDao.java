/*
 * Maps BraceletDevice entities to rows of the BRACELET_DEVICE table for greenDAO, which calls
 * these methods while inserting, updating and loading. Properties gives each column a 0-based
 * ordinal. bindValues writes the columns at ordinal + 1 because SQLite statement parameters count
 * from 1, and readEntity reads them at offset + ordinal from the cursor. The key is the text ID
 * the entity carries, not a row id. The column order in createTable, bindValues and both
 * readEntity methods must stay the same.
 */
package com.dallarex.bracelet.repository.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;

import com.dallarex.bracelet.entity.db.BraceletDevice;

import app.repository.session.DaoSession;

/** 
 * DAO for table "BRACELET_DEVICE".
*/
public class BraceletDeviceDao extends AbstractDao<BraceletDevice, String> {

    public static final String TABLENAME = "BRACELET_DEVICE";

    /**
     * Properties of entity BraceletDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks Id as the primary key; the last argument is the column name used in
         * SQL and queries.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property DeviceName = new Property(1, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property DeviceMac = new Property(2, String.class, "deviceMac", false, "DEVICE_MAC");
        public final static Property CompanyID = new Property(3, int.class, "companyID", false, "COMPANY_ID");
        public final static Property MajorID = new Property(4, int.class, "majorID", false, "MAJOR_ID");
        public final static Property MinorID = new Property(5, int.class, "minorID", false, "MINOR_ID");
        public final static Property CompanyName = new Property(6, String.class, "companyName", false, "COMPANY_NAME");
        public final static Property MajorName = new Property(7, String.class, "majorName", false, "MAJOR_NAME");
        public final static Property MinorName = new Property(8, String.class, "minorName", false, "MINOR_NAME");
        public final static Property Temperature = new Property(9, float.class, "temperature", false, "TEMPERATURE");
        public final static Property Power = new Property(10, byte.class, "power", false, "POWER");
        public final static Property RecordTime = new Property(11, java.util.Date.class, "recordTime", false, "RECORD_TIME");
    }


    public BraceletDeviceDao(DaoConfig config) {
        super(config);
    }
    
    public BraceletDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists an existing table is left alone; without it, creating the table a
        // second time fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BRACELET_DEVICE\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"DEVICE_NAME\" TEXT," + // 1: deviceName
                "\"DEVICE_MAC\" TEXT," + // 2: deviceMac
                "\"COMPANY_ID\" INTEGER NOT NULL ," + // 3: companyID
                "\"MAJOR_ID\" INTEGER NOT NULL ," + // 4: majorID
                "\"MINOR_ID\" INTEGER NOT NULL ," + // 5: minorID
                "\"COMPANY_NAME\" TEXT," + // 6: companyName
                "\"MAJOR_NAME\" TEXT," + // 7: majorName
                "\"MINOR_NAME\" TEXT," + // 8: minorName
                "\"TEMPERATURE\" REAL NOT NULL ," + // 9: temperature
                "\"POWER\" INTEGER NOT NULL ," + // 10: power
                "\"RECORD_TIME\" INTEGER);"); // 11: recordTime
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BraceletDevice entity) {
        // Statements are reused between rows, so old values are cleared first; a null string is
        // then simply not bound and goes in as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // An entity with a null id leaves the ID parameter unbound, which the NOT NULL primary
            // key rejects on insert.
            stmt.bindString(1, id);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(2, deviceName);
        }
 
        String deviceMac = entity.getDeviceMac();
        if (deviceMac != null) {
            stmt.bindString(3, deviceMac);
        }
        // The three id numbers are primitives and are always bound, so an unset one is stored as
        // 0.
        stmt.bindLong(4, entity.getCompanyID());
        stmt.bindLong(5, entity.getMajorID());
        stmt.bindLong(6, entity.getMinorID());
 
        String companyName = entity.getCompanyName();
        if (companyName != null) {
            stmt.bindString(7, companyName);
        }
 
        String majorName = entity.getMajorName();
        if (majorName != null) {
            stmt.bindString(8, majorName);
        }
 
        String minorName = entity.getMinorName();
        if (minorName != null) {
            stmt.bindString(9, minorName);
        }
        // The float is widened to double for the REAL column and narrowed back by getFloat in
        // readEntity.
        stmt.bindDouble(10, entity.getTemperature());
        // A negative byte is stored as a negative number, so -1 stays -1, and readEntity casts the
        // short it reads back to byte.
        stmt.bindLong(11, entity.getPower());
 
        java.util.Date recordTime = entity.getRecordTime();
        if (recordTime != null) {
            // The time is stored as epoch milliseconds from getTime and rebuilt with new Date from
            // the same column.
            stmt.bindLong(12, recordTime.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BraceletDevice entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0, the ID text; offset shifts every column when the entity's row
        // starts later in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public BraceletDevice readEntity(Cursor cursor, int offset) {
        // Builds a new entity from one cursor row. A SQL NULL in a text or date column becomes
        // null, while the numeric columns are NOT NULL and are read directly.
        BraceletDevice entity = new BraceletDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceMac
            cursor.getInt(offset + 3), // companyID
            cursor.getInt(offset + 4), // majorID
            cursor.getInt(offset + 5), // minorID
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // companyName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // majorName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // minorName
            cursor.getFloat(offset + 9), // temperature
            (byte) cursor.getShort(offset + 10), // power
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)) // recordTime
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BraceletDevice entity, int offset) {
        // Reads the same columns as the constructor form but fills an existing entity, so a
        // refresh overwrites every field, including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDeviceName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceMac(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCompanyID(cursor.getInt(offset + 3));
        entity.setMajorID(cursor.getInt(offset + 4));
        entity.setMinorID(cursor.getInt(offset + 5));
        entity.setCompanyName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMajorName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMinorName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTemperature(cursor.getFloat(offset + 9));
        entity.setPower((byte) cursor.getShort(offset + 10));
        entity.setRecordTime(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
     }
    
    @Override
    protected final String updateKeyAfterInsert(BraceletDevice entity, long rowId) {
        // The row id is ignored because the key is the entity's ID text, which does not change on
        // insert.
        return entity.getId();
    }
    
    @Override
    public String getKey(BraceletDevice entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BraceletDevice entity) {
        // Returns false for an entity without an ID, which then cannot be found or updated by key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Entities may be changed and written back with update, matched by ID.
        return true;
    }
    
}
