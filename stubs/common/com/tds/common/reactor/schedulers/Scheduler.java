package com.tds.common.reactor.schedulers;

/** Stand-in for the common library's reactor: hands its work on to an RxJava 1 scheduler. */
public class Scheduler extends rx.Scheduler {
    private final rx.Scheduler actual;

    Scheduler(rx.Scheduler actual) {
        this.actual = actual;
    }

    @Override
    public Worker createWorker() {
        return actual.createWorker();
    }
}
