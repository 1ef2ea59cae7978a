/*
 * Maps Person entities to the person table for greenDAO. Fields are bound at ordinal + 1 and read
 * at offset + ordinal, in the order listed in Properties. Unlike the other two tables here, the
 * column names match the field names, such as companyID, and the key is a Long that insert fills
 * in from the new row id. Each person carries the company, major and minor ids with their display
 * names.
 */
package com.dallarex.bracelet.repository.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;

import com.dallarex.bracelet.entity.db.Person;

import app.repository.session.DaoSession;

/** 
 * DAO for table "person".
*/
public class PersonDao extends AbstractDao<Person, Long> {

    public static final String TABLENAME = "person";

    /**
     * Properties of entity Person.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the key. It is a Long rather than a long so that a new person can have no id until
         * it is inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property CompanyID = new Property(1, int.class, "companyID", false, "companyID");
        public final static Property MajorID = new Property(2, int.class, "majorID", false, "majorID");
        public final static Property MinorID = new Property(3, int.class, "minorID", false, "minorID");
        public final static Property CompanyName = new Property(4, String.class, "companyName", false, "companyName");
        public final static Property MajorName = new Property(5, String.class, "majorName", false, "majorName");
        public final static Property MinorName = new Property(6, String.class, "minorName", false, "minorName");
    }


    public PersonDao(DaoConfig config) {
        super(config);
    }
    
    public PersonDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Person entity) {
        // Clears the reused statement so that a null id or name from this entity stays NULL
        // instead of keeping the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With a null id nothing is bound here, and updateKeyAfterInsert later stores the new
            // row id in the entity.
            stmt.bindLong(1, id);
        }
        // The three ids are primitives and are always bound, as 0 when unset.
        stmt.bindLong(2, entity.getCompanyID());
        stmt.bindLong(3, entity.getMajorID());
        stmt.bindLong(4, entity.getMinorID());
 
        String companyName = entity.getCompanyName();
        if (companyName != null) {
            stmt.bindString(5, companyName);
        }
 
        String majorName = entity.getMajorName();
        if (majorName != null) {
            stmt.bindString(6, majorName);
        }
 
        String minorName = entity.getMinorName();
        if (minorName != null) {
            stmt.bindString(7, minorName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Person entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 holds the id; NULL becomes a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Person readEntity(Cursor cursor, int offset) {
        // Builds a fresh Person from one row. The name columns may be NULL and map to null, while
        // the three ids are read as plain ints.
        Person entity = new Person( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // companyID
            cursor.getInt(offset + 2), // majorID
            cursor.getInt(offset + 3), // minorID
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // companyName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // majorName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // minorName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Person entity, int offset) {
        // Refills an existing entity in place, with the same column order as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCompanyID(cursor.getInt(offset + 1));
        entity.setMajorID(cursor.getInt(offset + 2));
        entity.setMinorID(cursor.getInt(offset + 3));
        entity.setCompanyName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMajorName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMinorName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Person entity, long rowId) {
        // Writes the new row id into the entity and returns it as the key, so a person inserted
        // without an id has one afterward.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Person entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Person entity) {
        // A person that has not been inserted yet has a null id and so no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
