/*
 * Parses one ad's JSON into a Serializable value that can travel in an Intent from the clicked ad
 * to the download service. The four scalar fields are required, and the constructor throws
 * JSONException when one is missing. The four tracking lists are optional and become empty lists
 * when absent.
 */
package com.tallarex.ssknife.ad.storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/* 广告服务器返回的一条广告 */
public class AdDomain implements Serializable {
    private String appName;
    private String packageName;
    private String downloadUrl;
    private String iconUrl;
    /**
     * Declared as ArrayList rather than List so the field's own type is Serializable.
     */
    private ArrayList<String> downloadStartUrls;
    private ArrayList<String> downloadEndUrls;
    private ArrayList<String> installStartUrls;
    private ArrayList<String> installEndUrls;

    public AdDomain(JSONObject json) throws JSONException {
        appName = json.getString("appName");
        packageName = json.getString("packageName");
        downloadUrl = json.getString("downloadUrl");
        iconUrl = json.getString("iconUrl");
        downloadStartUrls = urls(json, "downloadStartUrls");
        downloadEndUrls = urls(json, "downloadEndUrls");
        installStartUrls = urls(json, "installStartUrls");
        installEndUrls = urls(json, "installEndUrls");
    }

    private static ArrayList<String> urls(JSONObject json, String name) throws JSONException {
        ArrayList<String> urls = new ArrayList<>();
        // optJSONArray returns null for a missing or non-array key, and the loop condition turns
        // that into an empty list.
        JSONArray array = json.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.getString(i));
        }
        return urls;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<String> getDownloadStartUrls() {
        // Returns the internal list itself, not a copy, so callers share its contents.
        return downloadStartUrls;
    }

    public List<String> getDownloadEndUrls() {
        return downloadEndUrls;
    }

    public List<String> getInstallStartUrls() {
        return installStartUrls;
    }

    public List<String> getInstallEndUrls() {
        return installEndUrls;
    }
}
