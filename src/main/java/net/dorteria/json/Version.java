/*
 * A read-only holder for one version record: code, name and description, with getters and no
 * setters.
 */
package net.dorteria.json;

// 服务器返回的版本信息
public class Version {
    private int versionCode;
    private String versionName;
    private String description;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }
}
