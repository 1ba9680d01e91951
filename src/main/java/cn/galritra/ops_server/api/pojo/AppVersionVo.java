package cn.galritra.ops_server.api.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AppVersionVo {

    private String id;
    private String appId;
    private String name;
    private String version;
    private Integer isInstalled;
    private Integer isEnabled;
    private Integer size;
    private Integer isRelease;
    private String url;
}
