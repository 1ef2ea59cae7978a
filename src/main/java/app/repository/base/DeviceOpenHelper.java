/*
 * Opens device.db using the schema-version-1 table creation inherited from
 * BraceletDaoMaster.SchemaOpenHelper; its empty onUpgrade leaves existing tables untouched when
 * the version changes.
 */
package app.repository.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.repository.session.BraceletDaoMaster;

public class DeviceOpenHelper extends BraceletDaoMaster.SchemaOpenHelper {
    public DeviceOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
