package rx.internal.operators;

import java.util.concurrent.atomic.AtomicReference;

public final class ObservableSubscribeOn<T> extends b1.a_2<T, T> {
    final q0.k_2 scheduler;

    public ObservableSubscribeOn(q0.h_2<T> source, q0.k_2 scheduler) {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    public void I(final q0.j_2<? super T> observer) {
        final SubscribeOnObserver<T> parent = new SubscribeOnObserver<T>(observer);

        // parent is handed to observer before the task is scheduled, so observer already holds it
        // even if the task runs at once.
        observer.e(parent);

        parent.setDisposable(scheduler.b(new SubscribeTask(parent)));
    }

    /**
     * Non-static so that run can reach the enclosing operator's b.
     */
    final class SubscribeTask implements Runnable {
        private final SubscribeOnObserver<T> observer;

        SubscribeTask(SubscribeOnObserver<T> observer) {
            this.observer = observer;
        }

        @Override
        public void run() {
            b.f(observer);
        }
    }

    /**
     * The inherited reference holds what scheduling the task returned, and upstreamDisposable
     * holds what upstream passes to e. f passes both to the same call.
     */
    static final class SubscribeOnObserver<T> extends AtomicReference<t0.c_2> implements q0.j_2<T>, t0.c_2 {

        final q0.j_2<? super T> downstream;

        final AtomicReference<t0.c_2> upstreamDisposable;

        SubscribeOnObserver(q0.j_2<? super T> downstream) {
            this.downstream = downstream;
            this.upstreamDisposable = new AtomicReference<t0.c_2>();
        }

        @Override
        public void a(T value) {
            downstream.a(value);
        }

        @Override
        public void b() {
            downstream.b();
        }

        @Override
        public void c(Throwable ex) {
            downstream.c(ex);
        }

        @Override
        public void e(t0.c_2 disposable) {
            w0.b_2.g(upstreamDisposable, disposable);
        }

        @Override
        public void f() {
            w0.b_2.a(upstreamDisposable);
            w0.b_2.a(this);
        }

        void setDisposable(t0.c_2 disposable) {
            w0.b_2.g(this, disposable);
        }
    }
}
