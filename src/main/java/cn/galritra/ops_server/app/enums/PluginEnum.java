/*
 * Plugin categories, each with a numeric code, a display name and a value string used for lookups
 * in both directions. Two constants share the value "SERVICE", and two have empty names.
 */
package cn.galritra.ops_server.app.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PluginEnum {
    PLUGIN_SJQ(0,"示教器插件","SCOPE_PLUGINS"),
    PLUGIN_KZQ(1,"控制器插件","CONTROL_PLUGINS"),
    PLUGIN_ARCS(2,"ARCS","ARCS"),
    PLUGIN_PN_SERVER(3,"","SERVICE"),
    PLUGIN_PN_OTHER(4,"","SERVICE"),
    PLUGIN_APP(5,"APP","APP");

    private Integer code;
    private String name;

    /**
     * The two-argument constructor leaves this null. Every constant here uses the three-argument
     * form, so every value is set.
     */
    private String value;

    PluginEnum(Integer code,String name){
        this.code=code;
        this.name=name;
    }

    PluginEnum(Integer code,String name,String value){
        this.code=code;
        this.name=name;
        this.value=value;
    }

    public String getName(){
        return name;
    }
    public Integer getCode(){
        return code;
    }

    public String getValue()
    {
        return value;
    }

    public static String  getEnumName(Integer code) {
        for (PluginEnum pluginEnum : values()) {
            if (pluginEnum.getCode().equals(code)){
                return pluginEnum.getValue();
            }
        }
        return null;
    }

    /**
     * Looks up the value for a code, so getEnumValue(1) returns "CONTROL_PLUGINS". Unknown codes
     * return null.
     */
    public static String getEnumValue(Integer code)
    {
        for (PluginEnum pluginEnum : values())
        {
           if (pluginEnum.getCode().equals(code))
           {
               return pluginEnum.getValue();
           }
        }
        return null;
    }

    /**
     * Returns the first match in declaration order, so "SERVICE" always maps to 3 and never to 4.
     * An unknown or null value gives null.
     */
    public static Integer getEnumCode(String value) {
        for (PluginEnum pluginEnum : values()) {
            if (pluginEnum.getValue().equals(value)) {
                return pluginEnum.getCode();
            }
        }
        return null;
    }
}
