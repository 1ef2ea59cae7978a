package app.repository;

import com.dallarex.bracelet.entity.db.BraceletDevice;
import com.dallarex.bracelet.repository.greendao.BraceletDeviceDao;

import app.repository.base.BaseRepository;
import app.repository.base.DatabaseManager;

import g.a.a.e.f_2;
import g.a.a.e.h;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class BraceletDeviceRepository extends BaseRepository<BraceletDevice,String> {
    /**
     * Built on first getInstance(); initDataBase must have run by then, or getDeviceSession throws
     * during class initialization.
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

    /**
     * Returns devices whose record time is in [date, date + 1 day). The time of day is not
     * cleared, so pass a calendar already set to midnight to get a whole calendar day.
     */
    public List<BraceletDevice> findByDate(Calendar date){
        // Cloned so the caller's calendar is not shifted by the add below.
        Calendar endDate = (Calendar)date.clone();
        endDate.add(Calendar.DATE,1); //最小时间往后推一天，[min,max)
        f_2<BraceletDevice> queryBuilder = BraceletDeviceRepository.getInstance().queryBuilder();
        h start = BraceletDeviceDao.Properties.RecordTime.ge(date.getTime());
        h end = BraceletDeviceDao.Properties.RecordTime.lt(endDate.getTime());
        queryBuilder.a(start,end);
        return queryBuilder.d();
    }
}
