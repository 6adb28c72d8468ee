/*
 * Wraps a possibly null value so it can travel where null is not allowed, and unwraps it with a
 * default.
 */
package com.garviza.crisp.app.core.util;

/**
 * A value that may be null, for results (such as RxJava's) that cannot be null themselves.
 */
public final class Maybe<T> {
    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    public static <T> Maybe<T> of(T value) {
        return new Maybe<>(value);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
