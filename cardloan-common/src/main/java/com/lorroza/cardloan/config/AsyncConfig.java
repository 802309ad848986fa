/*
 * Turns on Spring's @Async processing and supplies both the executor that those methods run on and
 * a handler for exceptions they leave uncaught.
 */
package com.lorroza.cardloan.config;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 异步线程池配置
 */
@Configuration
@EnableAsync
public class AsyncConfig implements AsyncConfigurer {

    private static final Logger log = LoggerFactory.getLogger(AsyncConfig.class);

    @Override
    public Executor getAsyncExecutor() {
        return ExecutorFactory.taskExecutor(5, 9, 5, "AsyncExecutor-");
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Spring sends exceptions from void @Async methods here, because no Future carries them
        // back to the caller; each one is logged at error level under the failing method's generic
        // signature.
        return (ex, method, params) -> log.error(method.toGenericString(),"异步调用出错：", ex);
    }
}
