package com.tds.common.reactor.schedulers;

import java.util.concurrent.Executor;

/** Stand-in for the common library's reactor: RxJava 1's schedulers. */
public class Schedulers {
    public static Scheduler from(Executor executor) {
        return new Scheduler(rx.schedulers.Schedulers.from(executor));
    }

    public static Scheduler io() {
        return new Scheduler(rx.schedulers.Schedulers.io());
    }
}
