package com.tds.common.reactor;

/** Stand-in for the common library's reactor: the receiving end of Observable.create, over RxJava 1. */
public class Subscriber<T> {
    private final rx.Subscriber<? super T> actual;

    Subscriber(rx.Subscriber<? super T> actual) {
        this.actual = actual;
    }

    public void onNext(T t) {
        actual.onNext(t);
    }

    public void onCompleted() {
        actual.onCompleted();
    }
}
