/*
 * Enables @Async and supplies the taskAsync executor. Its pool is sized from the processor count,
 * its queue is bounded, and callers run overflow tasks themselves.
 */
package com.portal.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class TreadPoolConfig {
    private Logger logger = LoggerFactory.getLogger(TreadPoolConfig.class);

    private int corePoolSize = 5;
    private int queueCapacity = 100;

    @Bean
    public Executor taskAsync(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

        int processors = Runtime.getRuntime().availableProcessors();
        // With 4 processors: 4 * 100 = 400, and 400 / 0.3 = 1333.33, cast to 1333, then halved to
        // 666 core threads. The next line gives 1333 maximum threads.
        executor.setCorePoolSize((int) (processors * 1 * 100 / 0.3) / 2);
        executor.setMaxPoolSize((int) (processors * 1 * 100 / 0.3) );
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix("TaskExecutor-");
        // Once 100 tasks are queued and all maximum threads are busy, the submitting thread runs
        // the task itself instead of the task being dropped.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        logger.info("TreadPoolConfig创建线程数:" + executor.getCorePoolSize() + ",最大线程数:" + executor.getMaxPoolSize());
        return executor;
    }
}
