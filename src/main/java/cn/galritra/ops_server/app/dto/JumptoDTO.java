package cn.galritra.ops_server.app.dto;

import lombok.Data;

/**
 * 前端展示items跳转数据
 */
@Data
public class JumptoDTO {

    private String switchStatus;
    private JumptoWeb web;
    private JumptoWire wire;

    @Data
    public class JumptoWeb {
        private String name;
        private String navMenuList;
    }

    @Data
    public class JumptoWire {
        private String url;
    }
}
