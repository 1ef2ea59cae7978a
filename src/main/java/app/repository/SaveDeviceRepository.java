/*
 * Gives access to stored SaveDevice records keyed by String through the shared base operations,
 * held as one instance built from the device session on first use. Because that instance needs the
 * device session, DatabaseManager.initDataBase must run before getInstance().
 */
package app.repository;

import com.dallarex.bracelet.entity.db.SaveDevice;

import app.repository.base.BaseRepository;
import app.repository.base.DatabaseManager;

import org.greenrobot.greendao.AbstractDao;

public class SaveDeviceRepository extends BaseRepository<SaveDevice,String> {
    public static class InstanceHolder{
        public final static SaveDeviceRepository instance =
                new SaveDeviceRepository(DatabaseManager.getInstance().getDeviceSession().getSaveDeviceDao());

        public static SaveDeviceRepository getInstance() {
            return instance;
        }
    }

    public static SaveDeviceRepository getInstance() {
        return InstanceHolder.getInstance();
    }

    public SaveDeviceRepository(AbstractDao<SaveDevice, String> dao) {
        super(dao);
    }

    /**
     * Opens device.db for writing through its helper, creating its tables if the file is new.
     */
    public void open() {
        DatabaseManager.getInstance().deviceDbHelper.getWritableDb();
    }
}
