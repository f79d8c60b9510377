package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.schedulers.Scheduler;

/** Stand-in for the common library's reactor: a thin wrapper that hands its work on to RxJava 1. */
public class Observable<T> {
    private final rx.Observable<T> actual;

    private Observable(rx.Observable<T> actual) {
        this.actual = actual;
    }

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    public static <T> Observable<T> create(OnSubscribe<T> onSubscribe) {
        return new Observable<>(rx.Observable.unsafeCreate(s -> onSubscribe.call(new Subscriber<>(s))));
    }

    public static <T> Observable<T> just(T value) {
        return new Observable<>(rx.Observable.just(value));
    }

    public static <T> Observable<T> error(Throwable throwable) {
        return new Observable<>(rx.Observable.error(throwable));
    }

    public <R> Observable<R> flatMap(Func1<? super T, ? extends Observable<? extends R>> func) {
        return new Observable<>(actual.flatMap(t -> {
            Observable<? extends R> next = func.call(t);
            return next.actual;
        }));
    }

    public <R> Observable<R> map(Func1<? super T, ? extends R> func) {
        return new Observable<>(actual.map(func));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(actual.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(actual.observeOn(scheduler));
    }

    public void subscribe(Action1<? super T> onNext, Action1<Throwable> onError) {
        actual.subscribe(onNext, onError);
    }

    public void subscribe(Action1<? super T> onNext, Action1<Throwable> onError, rx.functions.Action0 onCompleted) {
        actual.subscribe(onNext, onError, onCompleted);
    }
}
