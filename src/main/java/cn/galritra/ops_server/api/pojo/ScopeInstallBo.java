package cn.galritra.ops_server.api.pojo;

import lombok.Data;

@Data
public class ScopeInstallBo {

    private Integer number;
    private Boolean status;
    private Boolean endTag;
    private String msg;
}
