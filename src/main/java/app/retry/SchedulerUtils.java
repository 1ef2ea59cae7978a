package app.retry;

import c.a.a.b.i;
import c.a.a.i.a_2;

public class SchedulerUtils {

    /**
     * Applies the same three-call chain to any upstream; the element type T is unchanged.
     */
    public static <T> i< T, T> applySchedulers() {
        return (upstream) -> {
            return upstream.c(a_2.b())
                    .b(a_2.b())
                    .a(c.a.a.a.b.b_2.b());
        };
    }
}
