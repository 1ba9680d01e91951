/*
 * Enables @Async and builds Spring thread pools for shell work, file downloads and file uploads.
 * The upload pool is also returned as the default executor for @Async methods that name no
 * executor. Failures thrown by void async methods are logged by the handler at the end. Each
 * pool's rejection policy decides what a submitter sees under overload: the caller either runs the
 * task itself or gets an exception.
 */
package cn.galritra.ops_server.common.config;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class AsyncConfig implements AsyncConfigurer {
    private static final Logger log = LogManager.getLogger(AsyncConfig.class);

    public Executor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setQueueCapacity(50);
        executor.setThreadNamePrefix("ShellExecutor-");
        // Once 8 threads are busy and 50 tasks are queued, CallerRunsPolicy runs the new task on
        // the submitting thread, which slows the caller instead of dropping the task.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }


    /**
     * 文件下载：high吞吐，支持多个app
     */
    @Bean("fileDownloadExecutor")
    public Executor fileDownloadExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The pool only grows past 5 threads after the 50-slot queue is full. Up to 70 tasks can
        // be held before the caller starts running tasks itself.
        executor.setCorePoolSize(5);    // 吞吐，支持多个app
        executor.setMaxPoolSize(20);
        executor.setQueueCapacity(50);
        executor.setThreadNamePrefix("FileThread-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Threads above the core 5 that stay idle for 60 s are removed. On shutdown, running and
        // queued tasks get up to 30 s to finish.
        executor.setKeepAliveSeconds(60);
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(30);
        executor.initialize();
        return executor;
    }

    @Bean("fileUploadExecutor")
    public Executor fileUploadExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(5);
        // With 5 threads and a 2-slot queue, at most 7 uploads can be in flight; the 8th goes to
        // the handler below.
        executor.setQueueCapacity(2);
        executor.setThreadNamePrefix("FileUpload-");
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                log.warn("文件上传任务被拒绝，当前队列大小: {}",
                        executor.getQueue().size());
                // The exception reaches the code that submitted the task, so upload callers must
                // handle overload themselves.
                throw new RejectedExecutionException("任务被拒绝，上传任务过载");
            }
        });
        // The decorator runs when a task is submitted, before it is queued, so the logged size
        // does not include that task. It is also logged for tasks that are then rejected.
        executor.setTaskDecorator(r -> {
            log.info("上传任务入队，当前队列大小: {}", executor.getQueueSize());
            return r;
        });
        executor.setKeepAliveSeconds(30);
        executor.initialize();
        return executor;
    }

    @Override
    public Executor getAsyncExecutor() {
        // Calls to a @Bean method inside a @Configuration class return the container's singleton,
        // so @Async methods share the same small upload pool.
        return fileUploadExecutor();
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Only void async methods report here; methods returning a Future carry their exception in
        // the Future instead.
        return (ex, method, params) -> {
            log.error("异步任务异常: {} in {}", ex.getMessage(), method.getName(), ex);
        };
    }
}
