/*
 * Stand-in for Velocity's EventManager: calls each registered @Subscribe method whose one parameter
 * takes the fired event, on the firing thread. A handler's failure is logged and the others still run.
 */
package com.velocitypowered.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;

public final class EventManager {

    private record Handler(Object listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void fire(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    LogManager.getLogger(EventManager.class).error("Could not pass "
                            + event.getClass().getSimpleName() + " to " + handler.method(), e.getCause());
                }
            }
        }
    }
}
