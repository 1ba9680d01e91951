package cn.galritra.ops_server.api.pojo;

import lombok.Data;

@Data
public class FileNameBo {

    private String fileName;
}
