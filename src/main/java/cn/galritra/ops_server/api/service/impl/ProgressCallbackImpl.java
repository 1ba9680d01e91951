/*
 * Holds the progress and outcome of one tracked task for the HTTP client's progress callback. The
 * client pushes counts through onProgress, which overwrites the counters. Status, failed and
 * errorMessage change only through the Lombok setters, and convertToProgressVo copies all of them
 * into a ProgressVo.
 */
package cn.galritra.ops_server.api.service.impl;

import cn.galritra.ops_server.api.pojo.ProgressVo;
import cn.galritra.ops_server.common.utils.HttpClientUtil;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class ProgressCallbackImpl implements HttpClientUtil.ProgressCallback {

    private static final Logger log = LogManager.getLogger(ProgressCallbackImpl.class);

    private Integer type; // 任务类型
    private Integer status = 0; //下载状态

    private Integer progress; // 下载进度
    private Long bytesRead; //下载字节数
    private Long totalBytes; // 总字节数

    private boolean failed; // 是否失败
    private String errorMessage; // 错误信息

    /**
     * Counters start at zero so that the unboxing getters and the view conversion never see null
     * counts. The type itself may still be null.
     */
    public ProgressCallbackImpl(Integer type) {
        this.type = type;
        this.progress = 0;
        this.bytesRead = 0L;
        this.totalBytes = 0L;
        this.failed = false;
    }

    public ProgressCallbackImpl(Integer type, Integer status) {
        this.type = type;
        this.status = status;
        this.progress = 0;
        this.bytesRead = 0L;
        this.totalBytes = 0L;
        this.failed = false;
    }

    /**
     * Each call replaces the earlier values instead of adding to them, so bytesRead must be the
     * running total, for example 512 of 2048 bytes with progress 25.
     */
    @Override
    public void onProgress(int progress, long bytesRead, long totalBytes) {
        this.progress = progress;
        this.bytesRead = bytesRead;
        this.totalBytes = totalBytes;
        log.debug("当前进度： {}%", progress);
    }

    /**
     * Unboxes type, so a null type given to the constructor throws NullPointerException here.
     */
    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public ProgressVo convertToProgressVo () {
        return ProgressVo.builder()
                         .status(this.status)
                         .progress(this.progress)
                         .bytesRead(this.bytesRead)
                         .totalBytes(this.totalBytes)
                         .failed(this.failed)
                         .errorMessage(this.errorMessage)
                         .build();
    }
}
