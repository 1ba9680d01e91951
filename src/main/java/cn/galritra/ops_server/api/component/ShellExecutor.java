/*
 * Runs a bash command built from a template and positional parameters, synchronously, and returns
 * its output as an already-completed or already-failed CompletableFuture. By default each
 * parameter replaces its %i placeholder quoted as one literal; with isForce it is inserted raw,
 * must match a character pattern, and the whole command must pass isSafeCommand. The command runs
 * in a cgroup via cgexec when that tool answers, otherwise under bash with ulimit settings, always
 * with a cleared environment in /tmp.
 */
package cn.galritra.ops_server.api.component;

import cn.galritra.ops_server.app.enums.PlatformEnum;
import cn.galritra.ops_server.common.utils.SystemUtil;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * 自定义的命令行工具执行类
 * 警告：凡是引入的新命令，建议测试通过问题不大
 */
@Component
public class ShellExecutor {
    // 添加日志记录器
    private final static Logger log = LogManager.getLogger(ShellExecutor.class);
    // 超时时间，单位秒
    private static final long DEFAULT_TIMEOUT_SECONDS = 30;
    // 默认工作目录
    private static final String DEFAULT_WORK_DIR = "/tmp";
    // 默认环境变量
    private static final Map<String, String> DEFAULT_ENV = ImmutableMap.of(
        "PATH", "/usr/bin:/bin",
            "LANG", "C",
            "ULIMIT", "nproc=100:100",
            "IFS", ""
    );
    // 默认资源限制
    private static final String DEFAULT_RESOURCE_LIMITS =
            "ulimit -t 30; ulimit -v 100000; ulimit -n 100;";
    // 是否强制执行命令，默认为false
    private final boolean DEFAULT_FORCE = false;
    // 异常处理模板方法
    private <T> CompletableFuture<T> failedFuture(Throwable ex) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(ex);
        return future;
    }

    public CompletableFuture<String> executeCommand(String commandTemplate,String... params) {
        // Uses the 30-second default timeout in non-forced mode, so every parameter is quoted and
        // isSafeCommand is skipped.
        return executeCommand(commandTemplate, DEFAULT_TIMEOUT_SECONDS,DEFAULT_FORCE,params);
    }
    public CompletableFuture<String> executeCommand(String commandTemplate) {
        return executeCommand(commandTemplate, DEFAULT_TIMEOUT_SECONDS,DEFAULT_FORCE);
    }

    public CompletableFuture<String> executeCommand(String commandTemplate, long timeoutSeconds, boolean isForce,String... params) {
        // Throws instead of returning a failed future, so callers must expect an exception from
        // this call on Windows.
        if(SystemUtil.getOSName().equals(PlatformEnum.Windows)){
            log.warn("执行脚本命令失败，当前为Windows系统。");
            throw new RuntimeException("Only Linux OS is supported.");
        }
        if(timeoutSeconds <= 0){
            timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
            log.warn("超时时间无效，使用默认值: {}秒", DEFAULT_TIMEOUT_SECONDS);
        }
        // Runs before the try block, so a SecurityException from the parameter or command checks
        // reaches the caller directly rather than through the future.
        String command = replacePlaceholders(commandTemplate, isForce,params);
        if(isForce && !isSafeCommand(command)){
            throw new SecurityException("检测到不安全的命令");
        }
        log.info("执行脚本: {}", command);
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder();
            // 优先使用容器化执行
            if (isCgroupsAvailable()){
                builder.command("cgexec","-g","cpu,memory:shell_limit","bash","-c",command);
            }else{
                // Used when cgexec is not available; the prefix caps CPU time at 30 seconds,
                // virtual memory at 100000 KiB and open files at 100 for this bash and its
                // children.
                builder.command("bash","-c",DEFAULT_RESOURCE_LIMITS + command);
            }
            builder.redirectErrorStream(true);
            // 配置执行环境
            Map<String, String> env = builder.environment();
            // The inherited environment is dropped, so the command sees only the DEFAULT_ENV
            // variables, including the short PATH.
            env.clear();
            env.putAll(DEFAULT_ENV);
            builder.directory(new File(DEFAULT_WORK_DIR));
            // 设置输出流处理
            builder.redirectOutput(ProcessBuilder.Redirect.PIPE);
            builder.redirectError(ProcessBuilder.Redirect.PIPE);
            // 启动进程
            process = builder.start();
            // 读取输出（另起线程读取，读取不阻塞超时控制）
            StringBuilder output = new StringBuilder();
            InputStream processOutput = process.getInputStream();
            // Draining the pipe concurrently keeps a command with large output from blocking on a
            // full buffer until the timeout; with no executor given it runs on the common
            // ForkJoinPool.
            CompletableFuture<Void> reading = CompletableFuture.runAsync(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(processOutput))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // 添加超时控制
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly(); // 强制终止进程
                throw new TimeoutException("命令超时");
            }
            // Waits for the reader to reach end of stream; this wait has its own timeout, so the
            // total can reach twice timeoutSeconds.
            reading.get(timeoutSeconds, TimeUnit.SECONDS);
            // 严格校验退出码
            if (process.exitValue() != 0) {
                throw new IOException("命令失败，代码: " + process.exitValue());
            }
            return CompletableFuture.completedFuture(
                    output.toString()
            );
        } catch (SecurityException e){
            return failedFuture(e);
        } catch (Exception e) {
            log.error("命令执行错误", e);
            return failedFuture(
                    new RuntimeException("命令执行失败: " + e.getMessage(), e)
            );
        } finally {
            // 确保资源释放
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private boolean isCgroupsAvailable() {
        try {
            Process process = new ProcessBuilder("cgexec","-h").start();
            // Short-circuits so exitValue is read only after the process has ended; if cgexec is
            // missing, start throws and the ulimit path is chosen. The probe runs before every
            // command.
            return process.waitFor(1, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e){
            log.warn("cgroups不可用，使用ulimit回退: {}", e.getMessage());
            return false;
        }
    }
    // 替换占位符并验证安全性
    private String replacePlaceholders(String command,boolean isForce,String... params) {
        String result = command;
        // 路径遍历攻击检测
        /**
         * 例如在调用工具脚本命令时。
         * 使用参数时，明显前面命令应该加强制=true，确保参数安全。
         * 如: "%0" -> "../../../../../../../../../../../../etc/passwd"
         */
        for (int i=0; i<params.length; i++) {
            String param = params[i];
            // Checked in both modes: any parameter containing two dots in a row is rejected before
            // substitution.
            if(param.contains("..")){throw new SecurityException("路径遍历攻击检测");}
            if(isForce && !isSafeParameter(param)){
                throw new SecurityException("参数包含不安全字符: " + params[i]);
            }
            // 替换占位符
            result = result.replace("%"+i, isForce ? params[i] : quoteArgument(params[i]));
        }
        return result;
    }
    // 将参数作为单个字面量传给 bash
    private String quoteArgument(String param) {
        // Closes the quote, adds an escaped quote and reopens it, so it's becomes 'it'\''s', which
        // bash reads as one word.
        return "'" + param.replace("'", "'\\''") + "'";
    }
    // 参数验证
    private boolean isSafeParameter(String param) {
        // Letters, digits, underscore, dot, slash, backslash, space and hyphen only; "app.log"
        // passes, "a;b" fails.
        return param.matches("^[a-zA-Z0-9_./\\\\ \\-]+$");
    }
    /**
     * 当前命令白名单（需要根据实际需求调整）
     * 这些命令白名单用于检查系统命令的合法性
     * 我们可以从包含".sh"后缀的脚本文件中提取所有执行命令，然后确保这些命令也在相应的白名单中
     * tar 命令涉及但不限于压缩、解压、列出归档文件等功能，为了确保安全，后续规则仅允许带 -t 或 --list 参数的tar命令
     */
    private static final Set<String> ALLOWED_COMMANDS = ImmutableSet.of(
            "cat",
            "ls",
            "less",
            "head",
            "tail",
            "file",
            "find",
            "tree",
            "uname",
            "df",
            "du",
            "free",
            "top",
            "htop",
            "ps",
            "uptime",
            "ping",
            "traceroute",
            "netstat",
            "ss",
            "dig",
            "nslookup",
            "curl",
            "wget",
            "grep",
            "awk",
            "sed",
            "wc",
            "sort",
            "uniq",
            "id",
            "who",
            "whoami",
            "groups",
            "zcat",
            "zless",
            "tar"
    );

    /**
     * True only if each pipe segment starts with a listed command and lacks & ; ` $ > <, the whole
     * string matches the character pattern, any string containing "tar" has -t or --list and none
     * of -c, -x, -r, -u, and none of the substrings rm, shutdown, reboot, mkfs appears. For "df
     * -h" every step passes.
     */
    private boolean isSafeCommand(String command) {
        // 分割管道命令
        String[] pipeCommands = command.split("\\s*\\|\\s*");

        for (String cmd : pipeCommands) {
            // 提取基础命令
            String baseCmd = cmd.replaceAll("\\\\[^\\\\s]*", "")   // 移除转义序列
                    .replaceAll("\\$\\{[^}]*\\}", "")    // 移除${...}形式的变量引用
                    .trim()
                    .split("\\s+")[0];

            // 命令白名单检查
            if (!ALLOWED_COMMANDS.contains(baseCmd)) {
                return false;
            }

            // 参数检查（示例）
            if (cmd.contains("&") || cmd.contains(";") ||
                    cmd.contains("`") || cmd.contains("$") ||
                    cmd.contains(">") || cmd.contains("<")) {
                return false;
            }
        }

        // 整体模式检查（示例）
        if (!command.matches("^[a-zA-Z0-9_./\\\\ \\\":-]+$")) {
            return false;
        }

        // tar归档命令单独检查
        if (command.contains("tar")) {
            // 仅允许查看归档内容的安全参数(-t)
            if (!command.contains("-t") && !command.contains("--list")) {
                return false;
            }
            // 禁止危险参数
            if (command.contains("-c") || command.contains("-x") ||
                    command.contains("-r") || command.contains("-u")) {
                return false;
            }
        }

        // 禁止危险命令
        if (command.matches(".*(rm|shutdown|reboot|mkfs).*")) {
            return false;
        }

        return true;
    }
}
