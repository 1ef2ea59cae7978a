package app.util;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * RxBus
 */
public class RxBus {

    public static class InstanceHolder{
        public static final RxBus INSTANCE = new RxBus();

        public static RxBus getInstance(){
            return INSTANCE;
        }
    }

    public static RxBus getInstance(){
        return   InstanceHolder.getInstance();
    }

    public final c.a.a.j.b_2<Object> subject = PublishSubject.d().c();

    public  void post(Object o){
        subject.onNext(o);
    }

    public<T> c.a.a.b.e_2<T> ofType(Class<T> clazz){
        return subject.b(clazz);
    }

}
