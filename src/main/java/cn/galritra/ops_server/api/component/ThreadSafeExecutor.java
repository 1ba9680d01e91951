/*
 * Runs tasks one at a time on a single shared worker thread, keyed by id so the same id cannot be
 * submitted again while still running. executeUniqueTask claims the id's running flag, submits the
 * work and blocks the caller until it ends, so callers with different ids queue behind each other;
 * getTaskState exposes the flags and last result.
 */
package cn.galritra.ops_server.api.component;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class ThreadSafeExecutor {
    // 任务注册表
    private static final ConcurrentHashMap<String, TaskExecutionState> taskRegistry = 
        new ConcurrentHashMap<>();
    
    // 使用单线程池确保串行执行
    private static final ExecutorService executorService = 
        Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("UniqueTaskExecutor-%d")
            .build());

    // 任务执行状态类
    public static class TaskExecutionState {
        final AtomicBoolean isRunning = new AtomicBoolean(false);
        final AtomicBoolean isCompleted = new AtomicBoolean(false);
        volatile Object result;

        public boolean isRunning() { return isRunning.get(); }
        public boolean isCompleted() { return isCompleted.get(); }

        @SuppressWarnings("unchecked")
        public <T> T getResult() { return (T) result; }
    }

    public static <T> T executeUniqueTask(
            String taskId, 
            Supplier<T> taskSupplier
    ) {
        // 获取或创建任务状态
        TaskExecutionState state = taskRegistry.compute(taskId, (key, existing) -> {
            if (existing == null) {
                return new TaskExecutionState();
            }
            return existing;
        });

        // 防止重复提交
        if (!state.isRunning.compareAndSet(false, true)) {
            throw new IllegalStateException("任务 '" + taskId + "' 已在执行中");
        }

        try {
            Callable<T> task = () -> {
                try {
                    // Cleared at each start and set in finally, so isCompleted means the latest
                    // run ended, with or without success; result changes only on success.
                    state.isCompleted.set(false);
                    T result = taskSupplier.get();
                    state.result = result;
                    return result;
                } finally {
                    state.isCompleted.set(true);
                    state.isRunning.set(false);
                }
            };

            Future<T> future = executorService.submit(task);
            
            // 阻塞等待确保串行执行
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("任务中断: " + taskId);
        } catch (ExecutionException e) {
            throw new RuntimeException("任务执行异常: " + e.getCause().getMessage(), e.getCause());
        }
    }

    public static TaskExecutionState getTaskState(String taskId) {
        // An unknown id yields a new, unstored state: not running, not completed, null result.
        return taskRegistry.getOrDefault(taskId, new TaskExecutionState());
    }

    // 辅助构建类
    private static class ThreadFactoryBuilder {
        private String nameFormat;

        public ThreadFactoryBuilder setNameFormat(String format) {
            this.nameFormat = format;
            return this;
        }

        public ThreadFactory build() {
            return new ThreadFactory() {
                private final AtomicInteger threadCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    // The first thread is UniqueTaskExecutor-1; a replacement created after it
                    // dies gets the next number.
                    thread.setName(String.format(nameFormat, threadCount.getAndIncrement()));
                    // Non-daemon, so once created the thread keeps the JVM alive until shutdown()
                    // is called.
                    thread.setDaemon(false);
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            };
        }
    }

    // 资源清理方法
    public static void shutdown() {
        executorService.shutdown();
        try {
            // Gives a running task ten seconds to finish, then interrupts it through shutdownNow.
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
