/*
 * Lombok data holder for an operation's status, progress, byte counts and failure message.
 */
package cn.galritra.ops_server.api.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProgressVo {

    private int status;
    private int progress;
    /**
     * Long, so counts past the int limit of 2^31−1 bytes fit.
     */
    private long bytesRead;
    private long totalBytes;
    private boolean failed;
    private String errorMessage;

}
