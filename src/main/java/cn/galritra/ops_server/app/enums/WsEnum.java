/*
 * WebSocket message categories whose codes are the strings "0" to "4". Jackson writes them as
 * objects with code and name.
 */
package cn.galritra.ops_server.app.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum WsEnum {

    WS_INSTALL_SCHEDULE("0","安装进度"),
    WS_STATUS("1","运行状态"),
    WS_LOG("2","日志打印"),
    WS_PROMPT("3","弹窗提示"),
    WS_UPGRADE("4","自升级状态同步");

    private String code;
    private String name;

    WsEnum(String code,String name){
        this.code=code;
        this.name=name;
    }

    public String getName(){
        return name;
    }
    public String getCode(){
        return code;
    }

    /**
     * Matches with String.equals, so the argument must be exactly the code text. "1" gives the
     * running-status name, while null or " 1" give null.
     */
    public static String  getEnumName(String code){
        for (WsEnum wsEnum : WsEnum.values()) {
            if (wsEnum.getCode().equals(code)){
                return wsEnum.getName();
            }
        }
        return null;
    }
}
