package cn.galritra.ops_server.api.pojo;

import lombok.Data;

@Data
public class FirmwareBo {

    private String name;
    private String version;
    private Boolean downloadStatus;
    private String url;
    private String status;
    private Boolean installationStatus;
    private Boolean disabled;
    private String date;
    private String size;
    private Integer versionType;
    private Boolean hasRemote;
    private String fileType;
}
