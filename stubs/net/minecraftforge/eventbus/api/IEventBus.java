/*
 * Stand-in for Forge 47's event bus: register(...) subscribes the @SubscribeEvent
 * methods of an object (its instance methods) or of a class (its static ones);
 * post(event) calls each subscribed method whose one parameter accepts the event.
 */
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IEventBus {
    private final Set<Object> targets = ConcurrentHashMap.newKeySet();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private record Listener(Object target, Method method) {}

    /** Subscribes {@code target}; registering the same target again changes nothing. */
    public void register(Object target) {
        if (!targets.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class)
                    && method.getParameterCount() == 1
                    && Modifier.isStatic(method.getModifiers()) == isClass) {
                listeners.add(new Listener(isClass ? null : target, method));
            }
        }
    }

    public void post(Object event) {
        for (Listener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.method().invoke(listener.target(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
