package com.tds.common.reactor.functions;

/** Stand-in for the common library's reactor: RxJava 1's one-argument action. */
public interface Action1<T> extends rx.functions.Action1<T> {
}
