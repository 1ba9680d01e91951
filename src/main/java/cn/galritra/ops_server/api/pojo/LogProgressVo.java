/*
 * Lombok data holder for log processing progress counts and percentage.
 */
package cn.galritra.ops_server.api.pojo;

import lombok.Data;

@Data
public class LogProgressVo {
    private int total;
    private int processed;
    private double percent;
}
