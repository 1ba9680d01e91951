/*
 * Package kinds numbered 1 to 3, which Jackson writes as objects with code and name.
 */
package cn.galritra.ops_server.app.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PackageTypeEnum {
    STANDARD_TYPE(1,"标准包"),
    OLD_TYPE(2,"旧版本包"),
    ARCS_TYPE(3,"arcs包");

    private Integer code;
    private String name;

    PackageTypeEnum(Integer code,String name){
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
     * No constant has code 0, so getEnumName(0) returns null, as do null and any code above 3.
     */
    public static String  getEnumName(Integer code){
        for (PackageTypeEnum packageTypeEnum : values()) {
            if (packageTypeEnum.getCode().equals(code)){
                return packageTypeEnum.getName();
            }
        }
        return null;
    }

}
