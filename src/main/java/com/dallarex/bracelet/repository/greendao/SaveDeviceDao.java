/*
 * Maps SaveDevice entities to the SAVE_DEVICE table for greenDAO. Each row is one bracelet
 * address, holding its name, the password string and the company, major and minor ids. The MAC
 * text is the primary key, so the same address cannot be stored twice and lookups go by address.
 * Columns are bound at Properties ordinal + 1 and read at offset + ordinal, so createTable,
 * bindValues and readEntity must keep one order.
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

import com.dallarex.bracelet.entity.db.SaveDevice;

import app.repository.session.DaoSession;

/** 
 * DAO for table "SAVE_DEVICE".
*/
public class SaveDeviceDao extends AbstractDao<SaveDevice, String> {

    public static final String TABLENAME = "SAVE_DEVICE";

    /**
     * Properties of entity SaveDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * DeviceMac is both a field and the primary key column; the true flag marks it as the key.
         */
        public final static Property DeviceMac = new Property(0, String.class, "deviceMac", true, "DEVICE_MAC");
        public final static Property DeviceName = new Property(1, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property CompanyID = new Property(3, int.class, "companyID", false, "COMPANY_ID");
        public final static Property MajorID = new Property(4, int.class, "majorID", false, "MAJOR_ID");
        public final static Property MinorID = new Property(5, int.class, "minorID", false, "MINOR_ID");
    }


    public SaveDeviceDao(DaoConfig config) {
        super(config);
    }
    
    public SaveDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when asked for, so a second plain create fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SAVE_DEVICE\" (" + //
                "\"DEVICE_MAC\" TEXT PRIMARY KEY NOT NULL ," + // 0: deviceMac
                "\"DEVICE_NAME\" TEXT," + // 1: deviceName
                "\"PASSWORD\" TEXT," + // 2: password
                "\"COMPANY_ID\" INTEGER NOT NULL ," + // 3: companyID
                "\"MAJOR_ID\" INTEGER NOT NULL ," + // 4: majorID
                "\"MINOR_ID\" INTEGER NOT NULL );"); // 5: minorID
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SaveDevice entity) {
        // Old bindings are cleared because the statement is reused; a null name or password then
        // stays NULL.
        stmt.clearBindings();
 
        String deviceMac = entity.getDeviceMac();
        if (deviceMac != null) {
            // A null MAC is not bound, and the NOT NULL primary key then rejects the insert.
            stmt.bindString(1, deviceMac);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(2, deviceName);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            // The password is stored as the string the entity holds, in a nullable TEXT column.
            stmt.bindString(3, password);
        }
        // The three ids are always bound, so an unset one is stored as 0.
        stmt.bindLong(4, entity.getCompanyID());
        stmt.bindLong(5, entity.getMajorID());
        stmt.bindLong(6, entity.getMinorID());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SaveDevice entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the MAC in column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public SaveDevice readEntity(Cursor cursor, int offset) {
        // Builds a new entity from one row; NULL in the name or password column becomes null.
        SaveDevice entity = new SaveDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceMac
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.getInt(offset + 3), // companyID
            cursor.getInt(offset + 4), // majorID
            cursor.getInt(offset + 5) // minorID
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SaveDevice entity, int offset) {
        // Refills an existing entity in place, in the same column order, including the MAC key.
        entity.setDeviceMac(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDeviceName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCompanyID(cursor.getInt(offset + 3));
        entity.setMajorID(cursor.getInt(offset + 4));
        entity.setMinorID(cursor.getInt(offset + 5));
     }
    
    @Override
    protected final String updateKeyAfterInsert(SaveDevice entity, long rowId) {
        // The row id is not used; the key stays the MAC the entity already has.
        return entity.getDeviceMac();
    }
    
    @Override
    public String getKey(SaveDevice entity) {
        if(entity != null) {
            return entity.getDeviceMac();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SaveDevice entity) {
        // A device without a MAC has no key and cannot be loaded or updated by key.
        return entity.getDeviceMac() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
