package com.gitee.garnetia.bee.core.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

/**
 * Passes every call of a ConnectionProxy on to the caller's connection, except close, which
 * leaves that connection open for its owner.
 */
public class JdbcInvocationHandler implements InvocationHandler {

    private final Connection target;

    public JdbcInvocationHandler(Connection target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
