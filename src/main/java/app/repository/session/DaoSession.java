/*
 * Builds one DAO for each of the three entities on a shared database and registers each DAO under
 * its entity class, so session-level calls dispatch by entity type. It is created by
 * BraceletDaoMaster.newSession, and the repositories get their DAOs through its getters.
 */
package app.repository.session;

import com.dallarex.bracelet.entity.db.BraceletDevice;
import com.dallarex.bracelet.entity.db.Person;
import com.dallarex.bracelet.entity.db.SaveDevice;
import com.dallarex.bracelet.repository.greendao.BraceletDeviceDao;
import com.dallarex.bracelet.repository.greendao.PersonDao;
import com.dallarex.bracelet.repository.greendao.SaveDeviceDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoSession extends AbstractDaoSession {
    public final org.greenrobot.greendao.internal.DaoConfig saveDeviceConfig;
    public final org.greenrobot.greendao.internal.DaoConfig personConfig;
    public final org.greenrobot.greendao.internal.DaoConfig braceletDeviceConfig;
    public final SaveDeviceDao saveDeviceDao;
    public final PersonDao personDao;
    public final BraceletDeviceDao braceletDeviceDao;

    public DaoSession(org.greenrobot.greendao.database.Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig>
                              daoConfigMap) {
        super(db);
        // Each configuration is cloned so that this session gets its own identity scope instead of
        // sharing the master map's cache; the map must hold all three DAO classes, as
        // BraceletDaoMaster registers them.
        saveDeviceConfig = daoConfigMap.get(SaveDeviceDao.class).clone();
        saveDeviceConfig.initIdentityScope(type);
        personConfig = daoConfigMap.get(PersonDao.class).clone();
        personConfig.initIdentityScope(type);
        braceletDeviceConfig = daoConfigMap.get(BraceletDeviceDao.class).clone();
        braceletDeviceConfig.initIdentityScope(type);
        // The DAOs are created only after their configurations have an identity scope, since each
        // DAO takes its cache from its configuration.
        saveDeviceDao = new SaveDeviceDao(saveDeviceConfig, this);
        personDao = new PersonDao(personConfig, this);
        braceletDeviceDao = new BraceletDeviceDao(braceletDeviceConfig, this);

        // Maps each entity class to its DAO for the generic entity methods of AbstractDaoSession.
        registerDao(SaveDevice.class, saveDeviceDao);
        registerDao(Person.class, personDao);
        registerDao(BraceletDevice.class, braceletDeviceDao);
    }

    public SaveDeviceDao getSaveDeviceDao(){
        return saveDeviceDao;
    }

    public PersonDao getPersonDao(){
        return  personDao;
    }

    public BraceletDeviceDao getBraceletDeviceDao(){
        return  braceletDeviceDao;
    }
}
