/*
 * Registers the SaveDevice, Person and BraceletDevice DAOs against a database at schema version 1
 * and hands out DaoSession objects built from their configurations. The nested SchemaOpenHelper
 * creates tables on a new file, and createAllTables limits them to the SaveDevice and
 * BraceletDevice tables. The person table comes from a subclass that overrides onCreate.
 */
package app.repository.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dallarex.bracelet.repository.greendao.BraceletDeviceDao;
import com.dallarex.bracelet.repository.greendao.PersonDao;
import com.dallarex.bracelet.repository.greendao.SaveDeviceDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class BraceletDaoMaster extends AbstractDaoMaster {
    public BraceletDaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, 1);
        // Each registration adds a DAO configuration to daoConfigMap, which DaoSession looks up by
        // DAO class, so a DAO left out here would make that lookup return null.
        registerDaoClass(SaveDeviceDao.class);
        registerDaoClass(PersonDao.class);
        registerDaoClass(BraceletDeviceDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session identity scope: within one session, loading the same key returns the same entity
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        SaveDeviceDao.createTable(db, ifNotExists);
        BraceletDeviceDao.createTable(db, ifNotExists);
    }

    public abstract static class SchemaOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, 1);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version 1");
            // With ifNotExists false, the CREATE TABLE statements carry no IF NOT EXISTS guard;
            // onCreate runs only for a newly created file.
            createAllTables(db, false);
        }
    }
}
