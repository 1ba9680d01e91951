/*
 * Shell command strings that read hardware identifiers and restart a service per CPU architecture.
 */
package cn.galritra.ops_server.api.pojo;

public interface CommandConstants {

    String CPU_ID = "dmidecode -t processor | grep ID | awk '{print $2}' | head -1";

    String MASTER_BOARD_SERIAL="dmidecode -t baseboard | grep Serial | awk '{print $3}'";

    String SYSTEM_SERIAL="dmidecode -s system-uuid";

    String DISK_SERIAL="hdparm -i /dev/sda | grep Serial | awk -F'=' '{print $2}'";

    String ARCS_RESTART_X86="systemctl restart arcs";

    /**
     * Kills the runit supervisor processes rather than calling systemctl.
     */
    String ARCS_RESTART_ARM="pkill runsvdir;pkill runsv";

}
