/*
 * Runs one callback repeatedly on Spring's task scheduler until a shared status says to stop.
 * Spring passes the registrar to configureTasks, which must happen before startTask; each run
 * calls the callback, sleeps a second, then checks the volatile status. requestStop only sets that
 * status, while stopTask cancels the future at once and marks it stopped.
 */
package cn.galritra.ops_server.api.component;

import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class DynamicScheduler implements SchedulingConfigurer {
    public interface CustomTaskCallback {
        void performTask(); // 定义一个方法供任务执行
    }
    public enum TaskStatus {
        RUNNING("RUNNING"),             // 任务正在运行
        COMPLETED("COMPLETED"),         // 任务已完成
        STOPPED("STOPPED"),             // 任务已停止
        ERROR("ERROR"),                 // 任务出错
        STOP_REQUESTED("STOP_REQUESTED"); // 任务请求停止
        private final String code;
        TaskStatus(String code) {
            this.code = code;
        }
        private String getCode() {
            return code;
        }
    }

    private static final Logger log = LogManager.getLogger(DynamicScheduler.class);
    // 定时任务注册器，用于配置和注册定时任务。
    private ScheduledTaskRegistrar taskRegistrar;
    // 定时任务执行句柄，用于控制定时任务的开始和停止。
    private ScheduledFuture<?> scheduledFuture;
    // 任务状态，用于在多线程环境中安全地传递任务的完成状态。
    private volatile String taskStatus = TaskStatus.RUNNING.getCode();

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        this.taskRegistrar = taskRegistrar;
    }

    public synchronized void startTask(CustomTaskCallback callback) {
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            log.warn("任务已在运行中");
            return;
        }
        // 定义定时任务的具体逻辑
        Runnable task = () -> {
            try {
                log.debug("任务开始执行...");
                callback.performTask();
                // With a 500 ms period, the next run is already due when this sleep ends, so the
                // callback runs about once a second.
                Thread.sleep(1000); // 每次任务休眠1秒
                // 检查任务状态以决定是否停止定时器
                if (shouldStopTask()) {
                    // 如果任务已完成、出错或请求停止，则停止定时器
                    stopTask();
                    log.info("任务已根据状态反馈关闭");
                }
            } catch (InterruptedException e) {
                // This sleep is interrupted by stopTask's cancel(true), which has already set
                // STOPPED, so only the interrupt flag is restored.
                Thread.currentThread().interrupt();  // 休眠中被 stopTask 中断，属正常停止，保留 STOPPED 状态
            } catch (Exception e) {
                log.error("任务执行异常", e);
                taskStatus = TaskStatus.ERROR.getCode();  // 如果发生异常，标记为错误状态
                if (scheduledFuture != null) {
                    scheduledFuture.cancel(true);  // 中断任务
                    scheduledFuture = null;
                    log.info("任务终止");
                }
                Thread.currentThread().interrupt();  // 确保线程中断
            }
        };
        // Asserts run only with -ea; otherwise a call before configureTasks, or a null scheduler,
        // fails here with a NullPointerException.
        assert taskRegistrar.getScheduler() != null;
        scheduledFuture = taskRegistrar.getScheduler().scheduleAtFixedRate(task, 500);
        // A leftover COMPLETED, ERROR or STOP_REQUESTED would end the new timer after its first
        // run; the first check follows the one-second sleep, so this write lands in time.
        taskStatus = TaskStatus.RUNNING.getCode();
        log.info("任务已启动");
    }

    public synchronized void stopTask() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            taskStatus = TaskStatus.STOPPED.getCode();
            log.info("任务已停止");
        }
    }

    private boolean shouldStopTask() {
        // 检查任务状态是否为完成、错误或请求停止，以决定是否停止定时器
        return TaskStatus.COMPLETED.getCode().equals(taskStatus) || TaskStatus.ERROR.getCode().equals(taskStatus) || TaskStatus.STOP_REQUESTED.getCode().equals(taskStatus);
    }

    /**
     * Cancels nothing; the running task sees this only after its current callback and sleep.
     */
    public void requestStop() {
        taskStatus = TaskStatus.STOP_REQUESTED.getCode();
    }

    public String getTaskStatus() {
        return taskStatus;
    }

}
