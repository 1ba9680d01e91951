/*
 * Accepts file uploads and reports upload progress under /api/file, delegating both to
 * FileService. The upload returns a CompletableFuture so Spring MVC can finish the response
 * asynchronously. Progress is polled separately by file name, which is first passed through
 * SystemUtil.convertFileName. Failures in either path come back as a FAILURE ResponseBean rather
 * than an HTTP error status.
 */
package cn.galritra.ops_server.api.controller;

import cn.galritra.ops_server.api.pojo.ProgressVo;
import cn.galritra.ops_server.api.service.FileService;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.SystemUtil;

import io.swagger.annotations.ApiOperation;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/file")
@ApiOperation("固件服务")
public class FileApi {

    private static final Logger log = LogManager.getLogger(FileApi.class);

    @Autowired
    FileService fileService;

    @Operation(summary = "文件上传")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    @PostMapping("/upload")
    public CompletableFuture<ResponseBean> uploadFile(@Parameter(description = "文件：固件.firm/应用.rpk/版本.run", required = true) @RequestParam("file") MultipartFile file) {
        // Only exceptions thrown while the service call is being made are caught here; a future
        // that the service later completes exceptionally is not handled by this block.
        try {
            return fileService.uploadFile(file);
        } catch (Exception e) {
            log.error("文件上传失败", e);
            // Wrapping the failure in an already-completed future keeps the return type identical
            // to the success path, so Spring handles both the same way.
            return CompletableFuture.completedFuture(new ResponseBean(ResponseCode.FAILURE.getCode(), "文件上传失败: " + e.getMessage()));
        }
    }

    @Operation(summary = "获取文件上传进度")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    @GetMapping("/progress")
    public ResponseBean<ProgressVo> getProgress(@Parameter(description = "文件名称", required = true) @RequestParam(required = true) String fileName) {
        try {
            // The raw query value goes through convertFileName before the lookup. If that throws
            // UnsupportedEncodingException, the caller gets a FAILURE response carrying the
            // exception message instead of a progress value.
            return fileService.getProgress(SystemUtil.convertFileName(fileName));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(),"文件名称转译异常："+e.getMessage());
        }
    }
}
