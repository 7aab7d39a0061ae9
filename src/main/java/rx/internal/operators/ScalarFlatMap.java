package rx.internal.operators;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScalarFlatMap {

    public static <T, U> q0.e_2<U> flatMapScalar(T value, v0.e_2<? super T, ? extends q0.h_2<? extends U>> mapper) {
        return i1.a_2.k(new ScalarFlatMapObservable<>(value, mapper));
    }

    /**
     * Returns true whenever source is a Callable, even when the call, the mapper or the inner call
     * throws. False means nothing was done and the caller must subscribe normally.
     */
    public static <T, R> boolean tryFlatMapScalar(q0.h_2<T> source, q0.j_2<? super R> observer,
            v0.e_2<? super T, ? extends q0.h_2<? extends R>> mapper) {
        if (source instanceof Callable) {
            T t;
            try {
                t = ((Callable<? extends T>)source).call();
            } catch (Throwable ex) {
                u0.a_2.b(ex);
                w0.c_2.b(ex, observer);
                return true;
            }
            // A null from the source ends here and the mapper is never invoked.
            if (t == null) {
                w0.c_2.a(observer);
                return true;
            }
            q0.h_2<? extends R> r;
            try {
                r = x0.b_2.e(mapper.a(t), "The mapper returned a null ObservableSource");
            } catch (Throwable ex) {
                u0.a_2.b(ex);
                w0.c_2.b(ex, observer);
                return true;
            }
            // A Callable inner source is read directly rather than subscribed to.
            if (r instanceof Callable) {
                R u;
                try {
                    u = ((Callable<? extends R>)r).call();
                } catch (Throwable ex) {
                    u0.a_2.b(ex);
                    w0.c_2.b(ex, observer);
                    return true;
                }
                if (u == null) {
                    w0.c_2.a(observer);
                    return true;
                }
                // sd goes to observer before run. run emits only from state 0, so a switch to
                // fused or done in between suppresses the direct emission.
                ScalarSubscription<R> sd = new ScalarSubscription<>(observer, u);
                observer.e(sd);
                sd.run();
            } else {
                r.f(observer);
            }
            return true;
        }

        return false;
    }

    static final class ScalarFlatMapObservable<T, R> extends q0.e_2<R> {
        final T source;

        final v0.e_2<? super T, ? extends q0.h_2<? extends R>> mapper;

        ScalarFlatMapObservable(T source, v0.e_2<? super T, ? extends q0.h_2<? extends R>> mapper) {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public void I(q0.j_2<? super R> observer) {
            q0.h_2<? extends R> r;
            try {
                r = x0.b_2.e(mapper.a(source), "The mapper returned a null ObservableSource");
            } catch (Throwable ex) {
                w0.c_2.b(ex, observer);
                return;
            }
            if (r instanceof Callable) {
                R u;
                try {
                    u = ((Callable<? extends R>)r).call();
                } catch (Throwable ex) {
                    u0.a_2.b(ex);
                    w0.c_2.b(ex, observer);
                    return;
                }
                if (u == null) {
                    w0.c_2.a(observer);
                    return;
                }
                ScalarSubscription<R> sd = new ScalarSubscription<>(observer, u);
                observer.e(sd);
                sd.run();
            } else {
                r.f(observer);
            }
        }

    }

    // states: 0 = start, 1 = fused, 2 = emitting, 3 = done
    public static final class ScalarSubscription<T>
    extends AtomicInteger
    implements y0.b_2<T>, Runnable {

        final q0.j_2<? super T> downstream;

        final T value;

        public ScalarSubscription(q0.j_2<? super T> downstream, T value) {
            this.downstream = downstream;
            this.value = value;
        }

        @Override
        public boolean i(T value) {
            // Values are never offered into this holder; it only hands out its own single value.
            throw new UnsupportedOperationException("Should not be called!");
        }

        /**
         * Yields the value once in fused mode and moves to done, so a second poll returns null.
         */
        @Override
        public T d() {
            if (get() == 1) {
                lazySet(3);
                return value;
            }
            return null;
        }

        @Override
        public boolean isEmpty() {
            // Non-empty only while fused and not yet polled.
            return get() != 1;
        }

        @Override
        public void clear() {
            lazySet(3);
        }

        @Override
        public void f() {
            set(3);
        }

        // only synchronous fusion is supported
        @Override
        public int h(int mode) {
            // Only bit 1 of mode is honoured. Any other request gets 0 and the state stays at
            // start.
            if ((mode & 1) != 0) {
                lazySet(1);
                return 1;
            }
            return 0;
        }

        @Override
        public void run() {
            // The CAS from 0 to 2 lets only one caller emit, and does nothing once fused or done.
            if (get() == 0 && compareAndSet(0, 2)) {
                downstream.a(value);
                // If the state left 2 during the value callback, for example because f set done,
                // completion is not signalled.
                if (get() == 2) {
                    lazySet(3);
                    downstream.b();
                }
            }
        }
    }

}
