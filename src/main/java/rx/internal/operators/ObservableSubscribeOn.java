/*
 * Moves the act of subscribing to an upstream source onto a scheduler. subscribeActual gives the
 * downstream a wrapper observer first, then schedules a task that subscribes the source to that
 * wrapper, so the source starts its work on a scheduler thread. The wrapper passes every signal
 * through unchanged and holds two disposables, the scheduled task and the upstream's, so disposing
 * it cancels both whichever have arrived.
 */
package rx.internal.operators;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class ObservableSubscribeOn<T> extends Observable<T> {
    final ObservableSource<T> source;

    final Scheduler scheduler;

    public ObservableSubscribeOn(ObservableSource<T> source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(final Observer<? super T> observer) {
        final SubscribeOnObserver<T> parent = new SubscribeOnObserver<T>(observer);

        // onSubscribe runs on the calling thread before scheduling, so downstream may dispose
        // before the task exists; dispose then marks this reference, and setOnce disposes the task
        // when it is stored.
        observer.onSubscribe(parent);

        parent.setDisposable(scheduler.scheduleDirect(new SubscribeTask(parent)));
    }

    /**
     * Non-static so that run can reach the enclosing operator's source.
     */
    final class SubscribeTask implements Runnable {
        private final SubscribeOnObserver<T> observer;

        SubscribeTask(SubscribeOnObserver<T> observer) {
            this.observer = observer;
        }

        @Override
        public void run() {
            // Runs on the scheduler's thread, so the source's subscription side effects happen
            // there; items then arrive on whatever thread the source emits from.
            source.subscribe(observer);
        }
    }

    /**
     * The inherited reference holds what scheduling the task returned, and upstreamDisposable
     * holds what upstream passes to onSubscribe. dispose passes both to the same call.
     */
    static final class SubscribeOnObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable {

        final Observer<? super T> downstream;

        final AtomicReference<Disposable> upstreamDisposable;

        SubscribeOnObserver(Observer<? super T> downstream) {
            this.downstream = downstream;
            this.upstreamDisposable = new AtomicReference<Disposable>();
        }

        @Override
        public void onNext(T value) {
            downstream.onNext(value);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable ex) {
            downstream.onError(ex);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // setOnce keeps only the first upstream disposable; if dispose already ran, the
            // incoming one is disposed at once.
            DisposableHelper.setOnce(upstreamDisposable, disposable);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(upstreamDisposable);
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            // Reads only the scheduled-task reference, which dispose marks, so this turns true
            // after dispose.
            return DisposableHelper.isDisposed(get());
        }

        void setDisposable(Disposable disposable) {
            DisposableHelper.setOnce(this, disposable);
        }
    }
}
