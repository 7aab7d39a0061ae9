package rx.internal.operators;

public final class ObservableSwitchIfEmpty<T> extends b1.a_2<T, T> {
    final q0.h_2<? extends T> other;

    public ObservableSwitchIfEmpty(q0.h_2<T> source, q0.h_2<? extends T> other) {
        super(source);
        this.other = other;
    }

    @Override
    public void I(q0.j_2<? super T> observer) {
        SwitchIfEmptyObserver<T> parent = new SwitchIfEmptyObserver<T>(observer, other);
        // Only arbiter goes downstream. Both the main and the other upstream hand their
        // disposables to it through e.
        observer.e(parent.arbiter);
        b.f(parent);
    }

    static final class SwitchIfEmptyObserver<T> implements q0.j_2<T> {
        final q0.j_2<? super T> downstream;

        final q0.h_2<? extends T> other;

        final w0.e_2 arbiter;

        boolean empty;

        SwitchIfEmptyObserver(q0.j_2<? super T> actual, q0.h_2<? extends T> other) {
            this.downstream = actual;
            this.other = other;
            this.empty = true;
            this.arbiter = new w0.e_2();
        }

        @Override
        public void e(t0.c_2 d) {
            arbiter.a(d);
        }

        @Override
        public void a(T value) {
            if (empty) {
                empty = false;
            }
            downstream.a(value);
        }

        @Override
        public void b() {
            // empty is cleared before other is subscribed, so other's completion goes downstream
            // instead of subscribing other again.
            if (empty) {
                empty = false;
                other.f(this);
            } else {
                downstream.b();
            }
        }

        @Override
        public void c(Throwable ex) {
            downstream.c(ex);
        }
    }
}
