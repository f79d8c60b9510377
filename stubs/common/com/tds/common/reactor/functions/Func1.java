package com.tds.common.reactor.functions;

/** Stand-in for the common library's reactor: RxJava 1's one-argument function. */
public interface Func1<T, R> extends rx.functions.Func1<T, R> {
}
