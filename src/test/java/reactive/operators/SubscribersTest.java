package reactive.operators;

import static org.junit.Assert.*;

import io.reactivex.Flowable;
import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.subscriptions.BooleanSubscription;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subscribers.TestSubscriber;

import java.io.IOException;
import java.util.*;

import org.junit.*;
import org.reactivestreams.Subscription;

public class SubscribersTest {
    private final List<Throwable> dropped = new ArrayList<>();

    @Before
    public void catchDropped() {
        RxJavaPlugins.setErrorHandler(dropped::add);
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
    }

    @Test
    public void forwardingSubclassesGetSignalsAndDropASecondTerminal() {
        TestSubscriber<Integer> ts = new TestSubscriber<>();
        ForwardingConditionalSubscriber<Integer, Integer> doubling = new ForwardingConditionalSubscriber<Integer, Integer>(
                new ConditionalSubscriber<Integer>() {
            public void onSubscribe(Subscription s) { ts.onSubscribe(s); }
            public void onNext(Integer t) { ts.onNext(t); }
            public boolean tryOnNext(Integer t) { ts.onNext(t); return true; }
            public void onError(Throwable t) { ts.onError(t); }
            public void onComplete() { ts.onComplete(); }
        }) {
            public void onNext(Integer t) { downstream.onNext(t * 2); }
            public boolean tryOnNext(Integer t) { return downstream.tryOnNext(t * 2); }
            public int requestFusion(int mode) { return requestUpstreamFusion(mode); }
            public Integer poll() throws Exception { return queueSubscription.poll(); }
        };
        Flowable.range(1, 3).subscribe(doubling);
        doubling.onComplete();
        doubling.onError(new IOException());
        ts.assertResult(2, 4, 6);

        TestSubscriber<Integer> ts2 = new TestSubscriber<>();
        ForwardingSubscriber<Integer, Integer> plusOne = new ForwardingSubscriber<Integer, Integer>(ts2) {
            public void onNext(Integer t) { downstream.onNext(t + 1); }
            public int requestFusion(int mode) { return requestUpstreamFusion(mode); }
            public Integer poll() throws Exception { return queueSubscription.poll(); }
        };
        Flowable.just(1).concatWith(Flowable.error(new IOException())).subscribe(plusOne);
        plusOne.onComplete();
        plusOne.onError(new IllegalStateException());
        ts2.assertFailure(IOException.class, 2);
        assertEquals(2, dropped.size());
    }

    @Test
    public void subscriptionHolderForwardsAndRejectsViolations() {
        TestSubscriber<Integer> ts = new TestSubscriber<>(0L);
        SubscriptionHolder<Integer> holder = new SubscriptionHolder<>(ts);
        Flowable.range(1, 5).subscribe(holder);
        ts.request(2);
        ts.assertValues(1, 2).assertNotTerminated();

        BooleanSubscription second = new BooleanSubscription();
        holder.onSubscribe(second);
        assertTrue(second.isCancelled());
        ts.assertError(IllegalStateException.class).assertValues(1, 2);

        BooleanSubscription upstream = new BooleanSubscription();
        ts = new TestSubscriber<>(0L);
        new SubscriptionHolder<>(ts).onSubscribe(upstream);
        ts.request(0);
        assertTrue(upstream.isCancelled());
        ts.assertFailure(IllegalArgumentException.class);
    }
}
