package com.garletia.anypoint.tests;

import static org.junit.Assert.assertThrows;

import java.util.function.Consumer;

import org.junit.function.ThrowingRunnable;

/**
 * Fails unless the code throws the given type; the checks then run on what was thrown.
 */
public final class ExceptionChecker
{
    private ExceptionChecker()
    {
    }

    public static <E extends Throwable> void expect(final Class<E> type, final ThrowingRunnable code, final Consumer<E> checks)
    {
        checks.accept(assertThrows(type, code));
    }

    public static void expect(final Class<? extends Throwable> type, final ThrowingRunnable code)
    {
        assertThrows(type, code);
    }
}
