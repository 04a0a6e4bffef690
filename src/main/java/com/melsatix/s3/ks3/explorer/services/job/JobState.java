/*
 * Lists the states of a transfer job, each carrying a Chinese description.
 */
package com.melsatix.s3.ks3.explorer.services.job;

/**
 * 传输任务的状态
 */
public enum JobState {
    CREATED("等待中"),
    PROCESSING("传输中"),
    PAUSED("已暂停"),
    CANCELED("已取消"),
    FINISHED("已完成"),
    FAILED("失败");

    private String description;

    JobState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 未完成且还能继续的任务在关闭时保存, 下次登录时恢复
     */
    public static boolean shouldRestore(JobState jobState) {
        // Canceled, finished and failed jobs are not kept.
        return jobState == CREATED || jobState == PROCESSING || jobState == PAUSED;
    }
}
