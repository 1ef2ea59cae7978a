/*
 * Process-wide event bus. post pushes any object into one serialized PublishSubject, and ofType
 * gives subscribers only events of a given class posted after they subscribe.
 */
package app.util;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * RxBus
 */
public class RxBus {

    /**
     * The holder class is initialized on first use, which creates the single instance lazily, and
     * the JVM makes that step thread-safe.
     */
    public static class InstanceHolder{
        public static final RxBus INSTANCE = new RxBus();

        public static RxBus getInstance(){
            return INSTANCE;
        }
    }

    public static RxBus getInstance(){
        return   InstanceHolder.getInstance();
    }

    /**
     * Serialization lets post be called from several threads without breaking the subject's call
     * ordering.
     */
    public final Subject<Object> subject = PublishSubject.create().toSerialized();

    public  void post(Object o){
        subject.onNext(o);
    }

    public<T> Observable<T> ofType(Class<T> clazz){
        return subject.ofType(clazz);
    }

}
