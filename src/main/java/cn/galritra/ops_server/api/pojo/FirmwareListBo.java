package cn.galritra.ops_server.api.pojo;

import lombok.Data;

import java.util.List;

@Data
public class FirmwareListBo {

    private String name;
    private Boolean disabled;
    private Integer status;
    private List<FirmwareListBo> children;
}
