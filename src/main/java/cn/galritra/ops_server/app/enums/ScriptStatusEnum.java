/*
 * Outcomes of a script run with codes 0 to 4. One lookup returns the display name and the other
 * returns the constant.
 */
package cn.galritra.ops_server.app.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ScriptStatusEnum {
    SUCCESS(0, "成功"),
    FAILURE(1, "失败"),
    LACK_OF_DEPENDENCIES(2, "缺少依赖"),
    INSUFFICIENT_SPACE(3, "系统空间不足"),
    UNKNOWN_EXCEPTION(4, "未知异常");

    private Integer code;
    private String name;

    ScriptStatusEnum(Integer code,String name){
        this.code=code;
        this.name=name;
    }

    public String getName(){
        return name;
    }
    public Integer getCode(){
        return code;
    }

    /**
     * A null or unmatched code returns null instead of throwing.
     */
    public static String  getEnumName(Integer code){
        for (ScriptStatusEnum status : values()) {
            if (status.getCode().equals(code)){
                return status.getName();
            }
        }
        return null;
    }

    // 根据 code 获取对应的枚举
    public static ScriptStatusEnum getByCode(int code) {
        for (ScriptStatusEnum status : ScriptStatusEnum.values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }

}
