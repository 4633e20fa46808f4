/*
 * Request body sent when fetching ads. fastjson serializes the public fields into JSON under the
 * names given in their JSONField annotations. toString gives a tab-indented dump for debug logs.
 */
package companion.misc;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

public class AdRequestBean implements JsonBean {
    @JSONField(name = "watch_device_id")
    public String watchDeviceId;//手表 ID

    @JSONField(name = "ticwear_version")
    public String ticwearVersion;//手表 系统版本号

    @JSONField(name = "ticwear_version_name")
    public String ticwearVersionName;//手表 系统版本名

    @JSONField(name = "ticwear_region")
    public String ticwearRegion;//手表 区域

    @JSONField(name = "ticwear_channel")
    public String ticwearChannel;//手表 渠道

    @JSONField(name = "phone_device_id")
    public String phoneDeviceId;//手机 ID

    @JSONField(name = "phone_device_type")
    public String phoneDeviceType;//手机 机型

    /**
     * The int fields serialize as JSON numbers rather than strings.
     */
    @JSONField(name = "phone_channel")
    public int phoneChannel;//手机 android 渠道

    @JSONField(name = "phone_version")
    public int phoneVersion;//手机 版本号

    @JSONField(name = "phone_version_name")
    public String phoneVersionName; //手机 版本名

    @JSONField(name = "sys_version")
    public String sysVersion;//手机 系统版本

    @JSONField(name = "watch_device_type")
    public String watchDeviceType;//手表-机型

    /**
     * Without a JSONField annotation, fastjson serializes this field under its Java name, address.
     */
    public String address;//手机-位置

    @JSONField(name = "session_id")
    public String sessionId;//手机-session_id

    @Override
    public String toString() {
        // Each entry ends with a newline and a tab, so fields print one per indented line;
        // phoneVersionName and watchDeviceType are not included in this dump.
        StringBuilder sb = new StringBuilder();

        sb.append("CommonAdRequestBean: \n\t");
        sb.append("watchDeviceId=").append(watchDeviceId).append("\n\t");
        sb.append("ticwearVersion=").append(ticwearVersion).append("\n\t");
        sb.append("ticwearVersionName=").append(ticwearVersionName).append("\n\t");
        sb.append("ticwearRegion=").append(ticwearRegion).append("\n\t");
        sb.append("ticwearChannel=").append(ticwearChannel).append("\n\t");

        sb.append("phoneDeviceId=").append(phoneDeviceId).append("\n\t");
        sb.append("phoneDeviceType=").append(phoneDeviceType).append("\n\t");
        sb.append("phoneChannel=").append(phoneChannel).append("\n\t");
        sb.append("phoneVersion=").append(phoneVersion).append("\n\t");
        sb.append("sysVersion=").append(sysVersion).append("\n\t");

        sb.append("address=").append(address).append("\n\t");
        sb.append("sessionId=").append(sessionId).append("\n\t");
        return sb.toString();
    }
}
