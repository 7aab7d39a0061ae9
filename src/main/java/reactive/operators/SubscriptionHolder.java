package reactive.operators;

import flow.FlowSubscriber;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import streams.Subscriber;
import streams.Subscription;

import subscriptions.SubscriptionHelper;

import util.ErrorCollector;
import util.SignalSerializer;

/**
 * Utility class to manage a single upstream Subscription.
 * @param <T> upstream value type
 */
public class SubscriptionHolder<T> extends AtomicInteger implements FlowSubscriber<T>, Subscription {
    final Subscriber<? super T> downstream;

    final ErrorCollector errors;

    final AtomicLong requested;

    final AtomicReference<Subscription> subscription;

    final AtomicBoolean once;

    volatile boolean cancelled;

    public SubscriptionHolder(Subscriber<? super T> downstream) {
        this.downstream = downstream;
        this.errors = new ErrorCollector();
        this.requested = new AtomicLong();
        this.subscription = new AtomicReference<>();
        this.once = new AtomicBoolean();
    }

    @Override
    public void onNext(T item) {
        SignalSerializer.onNext(downstream, item, this, errors);
    }

    @Override
    public void onError(Throwable e) {
        cancelled = true;
        SignalSerializer.onError(downstream, e, this, errors);
    }

    @Override
    public void onComplete() {
        cancelled = true;
        SignalSerializer.onComplete(downstream, this, errors);
    }

    @Override
    public void cancel() {
        if(!cancelled) {
            SubscriptionHelper.cancel(subscription);
        }
    }

    @Override
    public void onSubscribe(Subscription c) {
        if(once.compareAndSet(false, true)) {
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
        if(n <= 0) {
            cancel();
            onError(new IllegalArgumentException("§3.9 violated: positive request amount required but it was " + n));
        } else {
            SubscriptionHelper.deferredRequest(subscription, requested, n);
        }
    }
}
