/*
 * Relays a source and, if it completes without any item, subscribes the same observer to a
 * fallback source instead of completing. A SequentialDisposable handed to downstream switches from
 * the first upstream's disposable to the fallback's, so disposing reaches whichever upstream is
 * current. Errors from either source pass straight through.
 */
package rx.internal.operators;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.SequentialDisposable;

public final class ObservableSwitchIfEmpty<T> extends Observable<T> {
    final ObservableSource<T> source;

    final ObservableSource<? extends T> other;

    public ObservableSwitchIfEmpty(ObservableSource<T> source, ObservableSource<? extends T> other) {
        this.source = source;
        this.other = other;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        SwitchIfEmptyObserver<T> parent = new SwitchIfEmptyObserver<T>(observer, other);
        // Only arbiter goes downstream. Both the main and the other upstream hand their
        // disposables to it through onSubscribe.
        observer.onSubscribe(parent.arbiter);
        source.subscribe(parent);
    }

    static final class SwitchIfEmptyObserver<T> implements Observer<T> {
        final Observer<? super T> downstream;

        final ObservableSource<? extends T> other;

        final SequentialDisposable arbiter;

        /**
         * True until the first item. It is also cleared before switching, so the fallback's own
         * completion reaches downstream even when the fallback is empty too.
         */
        boolean empty;

        SwitchIfEmptyObserver(Observer<? super T> actual, ObservableSource<? extends T> other) {
            this.downstream = actual;
            this.other = other;
            this.empty = true;
            this.arbiter = new SequentialDisposable();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // update disposes the previous upstream's disposable when the fallback subscribes; if
            // the arbiter was already disposed, the new disposable is disposed immediately.
            arbiter.update(d);
        }

        @Override
        public void onNext(T value) {
            if (empty) {
                empty = false;
            }
            downstream.onNext(value);
        }

        @Override
        public void onComplete() {
            if (empty) {
                empty = false;
                // This observer is reused for the fallback, so its items go through onNext and its
                // completion takes the else branch.
                other.subscribe(this);
            } else {
                downstream.onComplete();
            }
        }

        @Override
        public void onError(Throwable ex) {
            downstream.onError(ex);
        }
    }
}
