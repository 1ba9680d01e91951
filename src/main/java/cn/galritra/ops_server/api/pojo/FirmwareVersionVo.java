/*
 * Lombok data holder for firmware version strings, with a builder and both constructors.
 */
package cn.galritra.ops_server.api.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FirmwareVersionVo {
    private String masterBoard;
    private String slaveBoard;
    private String pedestal;
    private String tool;
    /**
     * A list, unlike the single-string fields above.
     */
    private List<String> joint;
}
