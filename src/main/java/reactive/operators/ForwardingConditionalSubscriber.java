package reactive.operators;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.fuseable.QueueSubscription;

import io.reactivex.plugins.RxJavaPlugins;

import org.reactivestreams.Subscription;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

/**
 * Abstract base class for Subscribers that perform some transformation on upstream data before forwarding it
 * to the downstream {@link ConditionalSubscriber}.
 *
 * Subscriptions and fusion mode are forwarded directly to the upstream, request() and cancel() are delegated.
 * The base class implements basic lifecycle checks and calls beforeDownstream() before and afterDownstream() after
 * the call to <code>downstream.onSubscribe(this)</code> to allow setup the extending class.
 *
 * <p>Request fusion is available and can be triggered via {@link #requestUpstreamFusion(int)}, result values are
 * forwarded as-is.
 * @param <T> upstream value type
 * @param <R> value type received by <strong>this</strong>
 */
public abstract class ForwardingConditionalSubscriber<T, R> implements ConditionalSubscriber<T>, QueueSubscription<R> {
    protected final ConditionalSubscriber<? super R> downstream;

    protected QueueSubscription<T> queueSubscription;

    protected Subscription upstream;

    protected boolean done;

    protected int sourceMode;

    public ForwardingConditionalSubscriber(ConditionalSubscriber<? super R> downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onComplete() {
        if(done) {
            return;
        }

        done = true;
        downstream.onComplete();
    }

    @Override
    public void onError(Throwable t) {
        if(done) {
            RxJavaPlugins.onError(t);
            return;
        }

        done = true;
        downstream.onError(t);
    }

    @Override
    public void cancel() {
        upstream.cancel();
    }

    @Override
    public void clear() {
        queueSubscription.clear();
    }

    @Override
    public final void onSubscribe(Subscription s) {
        if(SubscriptionHelper.validate(upstream, s)) {
            upstream = s;
            if(s instanceof QueueSubscription) {
                this.queueSubscription = (QueueSubscription<T>)s;
            }

            if(beforeDownstream()) {
                downstream.onSubscribe(this);
                afterDownstream();
            }
        }
    }

    @Override
    public void request(long n) {
        upstream.request(n);
    }


    @Override
    public final boolean offer(R value) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final boolean offer(R v1, R v2) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean isEmpty() {
        return queueSubscription.isEmpty();
    }

    // fusion is only negotiated when the BOUNDARY bit of the requested mode is clear
    protected final int requestUpstreamFusion(int requestedMode) {
        QueueSubscription<T> qs = queueSubscription;
        if (qs != null && (requestedMode & BOUNDARY) == 0) {
            int m = qs.requestFusion(requestedMode);
            if (m != NONE) {
                sourceMode = m;
            }
            return m;
        }
        return NONE;
    }

    /**
     * Called before the downstream's onSubscribe() is called.
     * @return if false, no further processing will occur
     */
    protected boolean beforeDownstream() { return true; }

    /**
     * Called after the downstream's onSubscribe() is called.
     */
    protected void afterDownstream() { }

    protected final void fail(Throwable e) {
        Exceptions.throwIfFatal(e);
        upstream.cancel();
        onError(e);
    }
}
