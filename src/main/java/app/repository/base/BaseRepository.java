/*
 * Wraps a greenDAO DAO for entity type T with key type K and forwards common inserts, replaces,
 * deletes, loads and paged reads to it; subclasses build their own queries through queryBuilder().
 */
package app.repository.base;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class BaseRepository<T,K> {
    public final AbstractDao<T,K> dao;

    public BaseRepository(AbstractDao<T, K> dao) {
        this.dao = dao;
    }

    /**
     * Inserts every entity, or replaces it on a key clash, within one transaction.
     */
    public void saveAll(List<T> list){
        dao.insertOrReplaceInTx(list);
    }

    public long insert(T entity){
        return dao.insert(entity);
    }

    public long save(T entity){
        return dao.insertOrReplace(entity);
    }

    public void delete(T entity){
        dao.delete(entity);
    }

    public List<T> loadAll(){
        return dao.loadAll();
    }

    public QueryBuilder<T> queryBuilder(){
        return dao.queryBuilder();
    }

    public void deleteAll(){
        dao.deleteAll();
    }

    /**
     * index is a zero-based page number: index 2 with pageSize 20 skips 40 rows and returns up to
     * the next 20.
     */
    public List<T> loadPage(int index,int pageSize){
        QueryBuilder<T> queryBuilder = dao.queryBuilder();
        queryBuilder.offset(index * pageSize);
        queryBuilder.limit(pageSize);
        return queryBuilder.list();
    }
}
