/*
 * create only captures the target and the method name. execute does the lookup and the call each
 * time it runs.
 */
package com.privito.sdk.utils;

import java.lang.reflect.Method;

/**
 * Calls a method without arguments, public or not, on an object through reflection.
 */
public final class ReflectionMethodBuilderFactory {

    private ReflectionMethodBuilderFactory() {
    }

    public static MethodBuilder create(Object target, String methodName) {
        return new MethodBuilder(target, methodName);
    }

    public static final class MethodBuilder {
        private final Object target;
        private final String methodName;

        MethodBuilder(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
        }

        public Object execute() throws Exception {
            Class<?> type = target.getClass();
            // Walks from the runtime class up to Object, so a private method declared on a
            // superclass is found. Interfaces are not searched.
            while (type != null) {
                try {
                    final Method method = type.getDeclaredMethod(methodName);
                    method.setAccessible(true);
                    // Returns the method's result, which is null for void. An exception thrown
                    // inside the method propagates wrapped in an InvocationTargetException.
                    return method.invoke(target);
                } catch (NoSuchMethodException e) {
                    type = type.getSuperclass();
                }
            }
            throw new NoSuchMethodException(methodName);
        }
    }
}
