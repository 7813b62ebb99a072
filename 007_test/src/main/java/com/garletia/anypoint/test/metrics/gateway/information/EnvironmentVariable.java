package com.garletia.anypoint.test.metrics.gateway.information;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * Sets an environment variable of this JVM for the rule's scope and restores it after. The JVM
 * has no API for that, so the map behind System.getenv() is changed by reflection; on Java 9 and
 * later this needs --add-opens java.base/java.util=ALL-UNNAMED.
 */
public class EnvironmentVariable extends ExternalResource {

    private final String name;
    private final String value;
    private String previous;

    public EnvironmentVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    protected void before() throws Throwable {
        previous = environment().put(name, value);
    }

    @Override
    protected void after() {
        try {
            if (previous == null) {
                environment().remove(name);
            } else {
                environment().put(name, previous);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> environment() throws ReflectiveOperationException {
        // System.getenv() is an unmodifiable view; its field "m" is the live map behind it.
        final Map<String, String> view = System.getenv();
        final Field field = view.getClass().getDeclaredField("m");
        field.setAccessible(true);
        return (Map<String, String>) field.get(view);
    }
}
