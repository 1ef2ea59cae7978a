/*
 * Opens the two SQLite files device.db and person.db and keeps one greenDAO session for each;
 * repositories take their DAOs from these sessions. initDataBase must be called with a Context
 * before any session getter or repository singleton is used, otherwise the getters throw. Both
 * sessions come from BraceletDaoMaster and so expose DAOs for all three entities, but each file
 * holds only the tables its own helper creates.
 */
package app.repository.base;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.repository.session.BraceletDaoMaster;
import app.repository.session.DaoSession;

public final class DatabaseManager {
    public DeviceOpenHelper deviceDbHelper;
    public PersonOpenHelper personDbHelper;
    public DaoSession deviceSession;
    public DaoSession personSession;

    public static class InstanceHolder {
        public final static DatabaseManager instance = new DatabaseManager();

        public static DatabaseManager getInstance() {
            return instance;
        }
    }

    public static DatabaseManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Synchronized and null-checked field by field, so repeated or concurrent calls reuse whatever
     * already exists.
     */
    public synchronized void initDataBase(Context context) {
        // An Application context is kept as is; any other context is replaced by its application
        // context, so the long-lived helpers hold no shorter-lived context.
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }
        if (deviceDbHelper == null) {
            deviceDbHelper = new DeviceOpenHelper(context, "device.db", null);
        }
        if(deviceSession==null){
            // getWritableDb opens or creates the file and runs the helper's onCreate when the file
            // is new.
            BraceletDaoMaster daoMaster = new BraceletDaoMaster(deviceDbHelper.getWritableDb());
            deviceSession = daoMaster.newSession();
        }

        if (personDbHelper == null) {
            personDbHelper = new PersonOpenHelper(context, "person.db",null);
        }
        if(personSession==null){
            org.greenrobot.greendao.database.Database db = personDbHelper.getWritableDb();
            BraceletDaoMaster daoMaster = new BraceletDaoMaster(db);
            personSession = daoMaster.newSession();
        }
    }

    public DatabaseManager() {

    }

    public DaoSession getDeviceSession(){
        if(deviceSession==null){
            throw new RuntimeException("Initialize the database first and call the initDataBase method");
        }
        return deviceSession;
    }

    public DaoSession getPersonSession(){
        if(personSession==null){
            throw new RuntimeException("Initialize the database first and call the initDataBase method");
        }
        return personSession;
    }

    /**
     * Overrides the inherited table creation so that person.db gets only the person table, which
     * is unique on the companyID, majorID and minorID triple.
     */
    public static class PersonOpenHelper extends BraceletDaoMaster.SchemaOpenHelper {
        public PersonOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            String sql = "CREATE TABLE IF NOT EXISTS \"person\" (\n" +
                    "\t\"id\"\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "\t\"companyID\"\tINTEGER,\n" +
                    "\t\"majorID\"\tINTEGER,\n" +
                    "\t\"minorID\"\tINTEGER,\n" +
                    "\t\"companyName\"\tSTRING,\n" +
                    "\t\"majorName\"\tSTRING,\n" +
                    "\t\"minorName\"\tSTRING,\n" +
                    "\tUNIQUE(\"companyID\",\"majorID\",\"minorID\")\n" +
                    ");";
            db.execSQL(sql);
        }
    }
}
