/*
 * Connects one upstream Subscription to a downstream Subscriber and enforces two Reactive Streams
 * rules. Signals pass through HalfSerializer, with this AtomicInteger as the work counter and
 * errors as the shared error slot. Downstream requests made before the upstream arrives are added
 * up in requested and replayed when it is set.
 */
package reactive.operators;

import io.reactivex.FlowableSubscriber;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.HalfSerializer;

/**
 * Utility class to manage a single upstream Subscription.
 * @param <T> upstream value type
 */
public class SubscriptionHolder<T> extends AtomicInteger implements FlowableSubscriber<T>, Subscription {
    final Subscriber<? super T> downstream;

    final AtomicThrowable errors;

    final AtomicLong requested;

    final AtomicReference<Subscription> subscription;

    final AtomicBoolean once;

    /**
     * Set once a terminal signal passes, so a later cancel leaves the upstream alone.
     */
    volatile boolean cancelled;

    public SubscriptionHolder(Subscriber<? super T> downstream) {
        this.downstream = downstream;
        this.errors = new AtomicThrowable();
        this.requested = new AtomicLong();
        this.subscription = new AtomicReference<>();
        this.once = new AtomicBoolean();
    }

    @Override
    public void onNext(T item) {
        HalfSerializer.onNext(downstream, item, this, errors);
    }

    @Override
    public void onError(Throwable e) {
        cancelled = true;
        HalfSerializer.onError(downstream, e, this, errors);
    }

    @Override
    public void onComplete() {
        cancelled = true;
        HalfSerializer.onComplete(downstream, this, errors);
    }

    @Override
    public void cancel() {
        if(!cancelled) {
            SubscriptionHelper.cancel(subscription);
        }
    }

    @Override
    public void onSubscribe(Subscription c) {
        // Only the first call proceeds; any later Subscription is cancelled and reported as an
        // error.
        if(once.compareAndSet(false, true)) {
            // The downstream gets this object before the upstream is stored, so any request it
            // makes now is held in requested and passed on by deferredSetOnce.
            downstream.onSubscribe(this);

            SubscriptionHelper.deferredSetOnce(subscription, requested, c);
        } else {
            c.cancel();
            cancel();
            onError(new IllegalStateException("§2.12 violated: onSubscribe must be called at most once"));
        }
    }

    @Override
    public void request(long n) {
        // A count of zero or less cancels and sends an IllegalArgumentException instead of being
        // passed upstream.
        if(n <= 0) {
            cancel();
            onError(new IllegalArgumentException("§3.9 violated: positive request amount required but it was " + n));
        } else {
            SubscriptionHelper.deferredRequest(subscription, requested, n);
        }
    }
}
