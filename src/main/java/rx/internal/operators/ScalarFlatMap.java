/*
 * Shortcuts flatMap when a source yields at most one value synchronously. tryFlatMapScalar checks
 * whether the source is a Callable, calls it, maps the value to an inner source and either emits
 * the inner source's own callable value through a ScalarDisposable or subscribes the observer to
 * it. It returns false only for a non-Callable source, leaving the general path to the caller.
 * flatMapScalar builds an Observable doing the same for a known value, and ScalarDisposable
 * delivers one value then completion, either through run or through synchronous fusion via poll.
 */
package rx.internal.operators;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScalarFlatMap {

    public static <T, U> Observable<U> flatMapScalar(T value, Function<? super T, ? extends ObservableSource<? extends U>> mapper) {
        // onAssembly lets any RxJavaPlugins assembly hook wrap or replace the new observable.
        return RxJavaPlugins.onAssembly(new ScalarFlatMapObservable<>(value, mapper));
    }

    public static <T, R> boolean tryFlatMapScalar(ObservableSource<T> source, Observer<? super R> observer,
            Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        // Returns true whenever the source is a Callable, including after an error or an empty
        // result, since the observer has then already been signalled.
        if (source instanceof Callable) {
            T t;
            try {
                t = ((Callable<? extends T>)source).call();
            } catch (Throwable ex) {
                // throwIfFatal rethrows VM-level errors rather than routing them to onError.
                Exceptions.throwIfFatal(ex);
                // EmptyDisposable.error calls onSubscribe with an empty disposable before onError,
                // keeping the rule that onSubscribe comes first.
                EmptyDisposable.error(ex, observer);
                return true;
            }
            // A null result counts as an empty source: the observer gets onSubscribe and
            // onComplete with no items.
            if (t == null) {
                EmptyDisposable.complete(observer);
                return true;
            }
            ObservableSource<? extends R> r;
            try {
                r = ObjectHelper.requireNonNull(mapper.apply(t), "The mapper returned a null ObservableSource");
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                EmptyDisposable.error(ex, observer);
                return true;
            }
            // When the inner source is also a Callable its value is pulled directly instead of
            // subscribing; for example, a source yielding 2 with a mapper returning a callable
            // source of 4 sends 4 and then completion.
            if (r instanceof Callable) {
                R u;
                try {
                    u = ((Callable<? extends R>)r).call();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    EmptyDisposable.error(ex, observer);
                    return true;
                }
                if (u == null) {
                    EmptyDisposable.complete(observer);
                    return true;
                }
                ScalarDisposable<R> sd = new ScalarDisposable<>(observer, u);
                // onSubscribe precedes run so the observer can request fusion or dispose first; if
                // it fused, run finds state 1 and emits nothing, leaving poll to deliver the
                // value.
                observer.onSubscribe(sd);
                sd.run();
            } else {
                r.subscribe(observer);
            }
            return true;
        }

        return false;
    }

    static final class ScalarFlatMapObservable<T, R> extends Observable<R> {
        final T source;

        final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

        ScalarFlatMapObservable(T source, Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
            this.source = source;
            this.mapper = mapper;
        }

        /**
         * Same mapping as tryFlatMapScalar, but for a value fixed at construction, so the mapper
         * runs once per subscription.
         */
        @Override
        public void subscribeActual(Observer<? super R> observer) {
            ObservableSource<? extends R> r;
            try {
                r = ObjectHelper.requireNonNull(mapper.apply(source), "The mapper returned a null ObservableSource");
            } catch (Throwable ex) {
                EmptyDisposable.error(ex, observer);
                return;
            }
            if (r instanceof Callable) {
                R u;
                try {
                    u = ((Callable<? extends R>)r).call();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    EmptyDisposable.error(ex, observer);
                    return;
                }
                if (u == null) {
                    EmptyDisposable.complete(observer);
                    return;
                }
                ScalarDisposable<R> sd = new ScalarDisposable<>(observer, u);
                observer.onSubscribe(sd);
                sd.run();
            } else {
                r.subscribe(observer);
            }
        }

    }

    // states: 0 = start, 1 = fused, 2 = emitting, 3 = done
    public static final class ScalarDisposable<T>
    extends AtomicInteger
    implements QueueDisposable<T>, Runnable {

        final Observer<? super T> downstream;

        final T value;

        public ScalarDisposable(Observer<? super T> downstream, T value) {
            this.downstream = downstream;
            this.value = value;
        }

        @Override
        public boolean offer(T value) {
            throw new UnsupportedOperationException("Should not be called!");
        }

        @Override
        public boolean offer(T v1, T v2) {
            throw new UnsupportedOperationException("Should not be called!");
        }

        @Override
        public T poll() {
            // Hands the value out only in fused state 1 and then moves to done, so the next poll
            // returns null, which ends the synchronous stream.
            if (get() == 1) {
                lazySet(3);
                return value;
            }
            return null;
        }

        @Override
        public boolean isEmpty() {
            return get() != 1;
        }

        @Override
        public void clear() {
            // Moving to done drops a fused value not yet polled.
            lazySet(3);
        }

        /**
         * set publishes done at once, which the check in run after onNext reads, so a dispose
         * during onNext suppresses onComplete.
         */
        @Override
        public void dispose() {
            set(3);
        }

        @Override
        public boolean isDisposed() {
            return get() == 3;
        }

        // only synchronous fusion is supported
        @Override
        public int requestFusion(int mode) {
            // Only the SYNC bit of mode is honoured. Any other request gets NONE and the state stays
            // at start.
            if ((mode & SYNC) != 0) {
                // Fused state 1 makes run's start check fail, so only poll delivers the value.
                lazySet(1);
                return SYNC;
            }
            return NONE;
        }

        @Override
        public void run() {
            // The get check skips the CAS when already fused, emitting or done, and compareAndSet
            // lets only one caller emit.
            if (get() == 0 && compareAndSet(0, 2)) {
                downstream.onNext(value);
                // If the state left 2 during the value callback, for example because dispose set done,
                // completion is not signalled.
                if (get() == 2) {
                    // Moving to done before onComplete makes isDisposed true and keeps a later run
                    // from emitting again.
                    lazySet(3);
                    downstream.onComplete();
                }
            }
        }
    }

}
