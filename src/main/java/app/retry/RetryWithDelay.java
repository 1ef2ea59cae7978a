/*
 * Counts upstream errors, and while the count is within maxRetries answers each with a timer of
 * delayMillis, whose tick makes retryWhen resubscribe; past the limit it passes the error on and
 * the chain fails.
 */
package app.retry;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

public class RetryWithDelay implements Function<Observable<? extends Throwable>, ObservableSource<?>> {
    public final int maxRetries;
    public final int delayMillis; //重试间隔,单位毫秒
    /**
     * Never reset, so an instance reused across subscriptions keeps counting from its earlier
     * errors.
     */
    public int retryCount;

    /**
     * 构造函数 .
     */
    public RetryWithDelay(final int maxRetries, final int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
    }

    @Override
    public ObservableSource<?> apply(@NonNull Observable<? extends Throwable> errors) {
        return errors.flatMap((Function<Throwable, ObservableSource<?>>) throwable -> {
            //当失败后,进行重试次数记录,如果超出最大允许的重试次数,就抛出异常,结束请求
            if (++retryCount <= maxRetries) {
                //重试间隔时间
                return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
            }

            // With maxRetries 2, the first two errors each wait and resubscribe; the third reaches
            // here and is emitted.
            return Observable.error(throwable);
        });
    }
}
