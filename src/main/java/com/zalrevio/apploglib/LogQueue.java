package com.zalrevio.apploglib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogQueue {

    /**
     * Static and unbounded, so every caller and the single runner share one FIFO queue and put
     * does not wait for space.
     */
    private static final BlockingQueue<LogTask> taskQueue = new LinkedBlockingQueue<>();

    /**
     * 添加任务
     * @param task 任务实体
     * @param <T> 上传日志信息参数
     * @throws InterruptedException 异常
     */
    public static <T> void putTask(LogTask<T> task) throws InterruptedException {
        taskQueue.put(task);
    }

    /**
     * 取出任务
     * @param <T> 上传日志信息参数
     * @return 日志任务
     * @throws InterruptedException 异常
     */
    public static <T> LogTask<T> takeTask() throws InterruptedException {
        return taskQueue.take();
    }

    /**
     * 停止执行任务
     */
    public static void stop() {
        try {
            // Action 2 makes the runner return, but only after earlier queued tasks. If
            // interrupted, nothing is queued and the runner keeps going.
            putTask(new LogTask<>(2));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
