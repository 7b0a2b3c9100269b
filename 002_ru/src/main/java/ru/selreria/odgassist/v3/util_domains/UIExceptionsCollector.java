/*
 * Holds a static atomic count of UI exceptions shared by all threads; hadProblems is true once any
 * exception was added since the last reset.
 */
package ru.selreria.odgassist.v3.util_domains;

import java.util.concurrent.atomic.AtomicInteger;

public class UIExceptionsCollector {
    private UIExceptionsCollector() {
    }

    private static final AtomicInteger exceptionCount = new AtomicInteger(0);

    public static void addException(){
        exceptionCount.addAndGet(1);
    }

    public static void resetExceptions(){
        exceptionCount.set(0);
    }

    public static boolean hadProblems(){
        return exceptionCount.get() > 0;
    }
}
