/*
 * Creates a Spring ThreadPoolTaskExecutor from the given pool sizes, queue capacity and
 * thread-name prefix, and initialises it before returning it.
 */
package com.lorroza.cardloan.config;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Builds initialised thread pools for the async executors.
 */
public final class ExecutorFactory {

    private ExecutorFactory() {}

    public static ThreadPoolTaskExecutor taskExecutor(int corePoolSize, int maxPoolSize, int queueCapacity, String threadNamePrefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(corePoolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix(threadNamePrefix);
        // initialize() builds the underlying pool. Without this call, submitting a task fails
        // because the executor has no pool yet.
        executor.initialize();
        return executor;
    }
}
