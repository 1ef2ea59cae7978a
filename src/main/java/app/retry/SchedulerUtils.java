/*
 * Gives a transformer for compose that subscribes and disposes on the IO scheduler and delivers
 * items on the Android main thread.
 */
package app.retry;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SchedulerUtils {

    public static <T> ObservableTransformer< T, T> applySchedulers() {
        return (upstream) -> {
            return upstream.unsubscribeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        };
    }
}
