package cn.galritra.ops_server.api.pojo;

import lombok.Data;

@Data
public class ScopeResBo {

    private Boolean success;
    private String message;
    private Object data;
}
