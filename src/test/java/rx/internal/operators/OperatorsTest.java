package rx.internal.operators;

import static org.junit.Assert.*;

import app.util.switchmap.SwitchMaps;

import io.reactivex.*;
import io.reactivex.functions.Function;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.TestScheduler;

import java.io.IOException;
import java.net.Proxy;

import okhttp3.internal.http2.ErrorCode;

import org.junit.Test;

public class OperatorsTest {

    @Test
    public void subscribeOnSubscribesUpstreamOnTheScheduler() {
        TestScheduler scheduler = new TestScheduler();
        TestObserver<Integer> to = new ObservableSubscribeOn<>(Observable.just(1), scheduler).test();
        to.assertEmpty();
        scheduler.triggerActions();
        to.assertResult(1);

        to = new ObservableSubscribeOn<>(Observable.just(1), scheduler).test(true);
        scheduler.triggerActions();
        to.assertEmpty();
    }

    @Test
    public void switchIfEmptyUsesOtherOnlyWhenEmpty() {
        new ObservableSwitchIfEmpty<>(Observable.<Integer>empty(), Observable.just(2, 3)).test().assertResult(2, 3);
        new ObservableSwitchIfEmpty<>(Observable.just(1), Observable.just(2)).test().assertResult(1);
    }

    @Test
    public void flatMapScalarMapsTheValue() {
        ScalarFlatMap.flatMapScalar(2, v -> Observable.just(v * 10)).test().assertResult(20);
        ScalarFlatMap.flatMapScalar(2, v -> Observable.range(v, 2)).test().assertResult(2, 3);
        ScalarFlatMap.<Integer, Integer>flatMapScalar(2, v -> Observable.empty()).test().assertResult();
    }

    private static TestObserver<Integer> tryOn(ObservableSource<Integer> source, boolean callable,
            Function<Integer, ObservableSource<Integer>> mapper) {
        TestObserver<Integer> to = new TestObserver<>();
        assertEquals(callable, ScalarFlatMap.tryFlatMapScalar(source, to, mapper));
        return to;
    }

    @Test
    public void tryFlatMapScalarOnCallableSources() {
        Observable<Integer> failing = Observable.fromCallable(() -> { throw new IOException(); });
        tryOn(Observable.just(2), true, v -> Observable.just(v + 1)).assertResult(3);
        tryOn(Observable.just(2), true, v -> Observable.range(v, 2)).assertResult(2, 3);
        // an empty (null) source completes without the mapper, as does an empty inner one
        tryOn(Observable.empty(), true, v -> null).assertResult();
        tryOn(Observable.just(2), true, v -> Observable.empty()).assertResult();
        tryOn(Observable.just(2), true, v -> null).assertFailure(NullPointerException.class);
        tryOn(failing, true, v -> Observable.just(1)).assertFailure(IOException.class);
        tryOn(Observable.just(2), true, v -> failing).assertFailure(IOException.class);
        tryOn(Observable.range(1, 2), false, v -> Observable.just(v)).assertNotSubscribed();
    }

    @Test
    public void switchTablesLoad() {
        int[] codes = SwitchMaps.$SwitchMap$okhttp3$internal$http2$ErrorCode;
        assertEquals(ErrorCode.values().length, codes.length);
        assertEquals(1, codes[ErrorCode.REFUSED_STREAM.ordinal()]);
        assertEquals(2, codes[ErrorCode.CANCEL.ordinal()]);
        assertEquals(2, SwitchMaps.$SwitchMap$java$net$Proxy$Type[Proxy.Type.HTTP.ordinal()]);
    }
}
