/*
 * Gives access to stored BraceletDevice records keyed by String, and adds a query for records
 * whose RecordTime falls within one calendar day starting at a given instant. The single instance
 * is built lazily from the device session, so DatabaseManager.initDataBase must run before the
 * first getInstance() call.
 */
package app.repository;

import com.dallarex.bracelet.entity.db.BraceletDevice;
import com.dallarex.bracelet.repository.greendao.BraceletDeviceDao;

import app.repository.base.BaseRepository;
import app.repository.base.DatabaseManager;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class BraceletDeviceRepository extends BaseRepository<BraceletDevice,String> {
    /**
     * Lazy holder: the instance is created when this class is first touched, and if the device
     * session is not yet initialised the thrown exception makes class initialisation fail.
     */
    public static class InstanceHolder{
        public final static BraceletDeviceRepository instance =
                new BraceletDeviceRepository(DatabaseManager.getInstance().getDeviceSession().getBraceletDeviceDao());

        public static BraceletDeviceRepository getInstance() {
            return instance;
        }
    }

    public static BraceletDeviceRepository getInstance() {
        return InstanceHolder.getInstance();
    }

    public BraceletDeviceRepository(AbstractDao<BraceletDevice, String> dao) {
        super(dao);
    }

    public List<BraceletDevice> findByDate(Calendar date){
        // Cloned so that moving the end bound forward leaves the caller's Calendar unchanged.
        Calendar endDate = (Calendar)date.clone();
        endDate.add(Calendar.DATE,1); //最小时间往后推一天，[min,max)
        // The query runs through the singleton's DAO, not through the DAO passed to this instance.
        QueryBuilder<BraceletDevice> queryBuilder = BraceletDeviceRepository.getInstance().queryBuilder();
        WhereCondition start = BraceletDeviceDao.Properties.RecordTime.ge(date.getTime());
        WhereCondition end = BraceletDeviceDao.Properties.RecordTime.lt(endDate.getTime());
        queryBuilder.where(start,end);
        return queryBuilder.list();
    }
}
