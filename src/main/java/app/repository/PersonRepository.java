/*
 * Reads the person table to turn company, major and minor IDs into names. findMajorsByCompany and
 * findMajors return NamedValue pairs of major name and ID, grouped so each major appears once.
 * fillDeviceNames copies company, major and minor names onto bracelet devices whose ID triple
 * matches a person row. Queries go through the singleton from getInstance(), which is built from
 * the person session and so needs DatabaseManager.initDataBase to have run first. Lookups over
 * several IDs join per-ID AND conditions with OR, then match the returned rows back to the inputs
 * in memory.
 */
package app.repository;

import app.model.NamedValue;

import app.repository.base.BaseRepository;
import app.repository.base.DatabaseManager;

import com.dallarex.bracelet.entity.db.BraceletDevice;
import com.dallarex.bracelet.entity.db.Person;
import com.dallarex.bracelet.repository.greendao.PersonDao;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class PersonRepository extends BaseRepository<Person,Long> {
    /**
     * Built from the person session on first access, so initDataBase must already have run.
     */
    public static class InstanceHolder{
        public final static PersonRepository instance =
                new PersonRepository(DatabaseManager.getInstance().getPersonSession().getPersonDao());

        public static PersonRepository getInstance() {
            return instance;
        }
    }
    public static PersonRepository getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Returns one NamedValue per distinct majorID among the company's people, in query order; the
     * name comes from whichever row the grouping keeps for that major.
     */
    public List<NamedValue> findMajorsByCompany(int companyId){
        List<NamedValue> result = new ArrayList<>();
        QueryBuilder<Person> queryBuilder = PersonRepository.getInstance().queryBuilder();
        WhereCondition condition = PersonDao.Properties.CompanyID.eq(companyId);
        // The raw condition is joined with AND, so the WHERE clause ends in the always-true 1, and
        // the GROUP BY majorID that follows collapses the rows to one per major.
        queryBuilder.where(condition,new WhereCondition.StringCondition("1 GROUP BY majorID"));
        List<Person> list = queryBuilder.build().list();
        for (Person person:list){
            NamedValue majorInfo = new NamedValue(person.getMajorName(),person.getMajorID());
            result.add(majorInfo);
        }
        return result;
    }

    /**
     * Returns one NamedValue per entry of majorIds, in the same order: the stored major name when
     * the company has that major, otherwise an empty name. For example, majorIds [3, 7] with only
     * major 3 present yields (name of 3, 3) then ("", 7). An empty list returns an empty list
     * without querying, and duplicate IDs produce duplicate entries.
     */
    public List<NamedValue> findMajors(int companyId,List<Integer> majorIds){
        List<NamedValue> result = new ArrayList<>();
        QueryBuilder<Person> queryBuilder = PersonRepository.getInstance().queryBuilder();
        WhereCondition[] conditions;

        int length = majorIds.size();
        if(length==0) return result;
        // A single ID skips the OR, since the or() call below takes at least two conditions.
        if(length==1) {
            Integer majorId = majorIds.get(0);
            WhereCondition whereCond =
                    queryBuilder.and(PersonDao.Properties.CompanyID.eq(companyId),
                            PersonDao.Properties.MajorID.eq(majorId));
            queryBuilder.where(whereCond,
                    new WhereCondition.StringCondition("1 GROUP BY majorID"));
        }else {
            conditions = new WhereCondition[majorIds.size()];
            for (int i = 0; i < length; i++) {
                Integer majorId = majorIds.get(i);
                WhereCondition whereCond =
                        queryBuilder.and(PersonDao.Properties.CompanyID.eq(companyId),
                                PersonDao.Properties.MajorID.eq(majorId));
                conditions[i] = whereCond;
            }
            // or() takes two fixed conditions plus a varargs array, so the first two are passed
            // directly and the rest are copied; with two IDs the array is empty, and with five it
            // holds conditions 2 to 4.
            WhereCondition[] remainConditions = new WhereCondition[length - 2];
            System.arraycopy(conditions,2,remainConditions,0,length - 2);
            queryBuilder.where(queryBuilder.or(conditions[0],conditions[1],remainConditions),
                    new WhereCondition.StringCondition("1 GROUP BY majorID"));
            // Sorting does not decide the output order, which follows majorIds in the loop below.
            queryBuilder.orderAsc(PersonDao.Properties.MajorID);
        }

        List<Person> list = queryBuilder.build().list();
        // The labelled continue moves on to the next ID after the first matching row, so the
        // default below is added only when no row matched.
        out:for (Integer majorId:majorIds){
            for(Person person:list){
                if(majorId == person.getMajorID()) {
                    NamedValue namedValue = new NamedValue(person.getMajorName(), person.getMajorID());
                    result.add(namedValue);
                    continue out;
                }
            }
            // fill default value
            NamedValue namedValue = new NamedValue("", majorId);
            result.add(namedValue);
        }
        return result;
    }

    /**
     * Copies companyName, majorName and minorName from the person row with the same companyID,
     * majorID and minorID onto each device. The passed devices are changed in place, and the
     * method returns a new list holding those same objects in input order. Devices with no
     * matching person keep their existing names, and an empty input returns an empty list without
     * querying.
     */
    public List<BraceletDevice> fillDeviceNames(List<BraceletDevice> devices){
        // These static switches turn on greenDAO SQL and bound-value logging for every query
        // builder in the process from this point on.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        List<BraceletDevice> result = new ArrayList<>();
        QueryBuilder<Person> queryBuilder = PersonRepository.getInstance().queryBuilder();
        WhereCondition[] conditions;

        int length = devices.size();
        if(length==0) return result;
        if(length==1) {
            BraceletDevice device = devices.get(0);
            WhereCondition whereCond =
                    queryBuilder.and(PersonDao.Properties.CompanyID.eq(device.getCompanyID()),
                                    PersonDao.Properties.MajorID.eq(device.getMajorID()),
                                    PersonDao.Properties.MinorID.eq(device.getMinorID()));
            queryBuilder.where(whereCond);
        }else {
            conditions = new WhereCondition[devices.size()];
            for (int i = 0; i < length; i++) {
                BraceletDevice device = devices.get(i);
                WhereCondition whereCond =
                        queryBuilder.and(PersonDao.Properties.CompanyID.eq(device.getCompanyID()),
                                PersonDao.Properties.MajorID.eq(device.getMajorID()),
                                PersonDao.Properties.MinorID.eq(device.getMinorID()));
                conditions[i] = whereCond;
            }
            WhereCondition[] remainConditions = new WhereCondition[length - 2];
            System.arraycopy(conditions,2,remainConditions,0,length - 2);
            // whereOr matches a person if any device's ID triple matches; it uses the same split
            // into two fixed conditions plus varargs as in findMajors.
            queryBuilder.whereOr(conditions[0],conditions[1],remainConditions);
        }

        List<Person> list = queryBuilder.build().list();
        for (BraceletDevice device: devices){
            for(Person person:list){
                boolean eq = device.getCompanyID() == person.getCompanyID() &&
                             device.getMajorID() == person.getMajorID() &&
                             device.getMinorID() == person.getMinorID();
                if(eq){
                    device.setCompanyName(person.getCompanyName());
                    device.setMajorName(person.getMajorName());
                    device.setMinorName(person.getMinorName());
                    // The person table is unique on the ID triple, so at most one row can match
                    // and the scan stops there.
                    break;
                }
            }
        }
        result.addAll(devices);
        return result;
    }

    public PersonRepository(AbstractDao<Person, Long> dao) {
        super(dao);
    }
}
