/*
 * Builds the V2Ray JSON config text from a template read once from the assets file
 * v2ray_config.json. create adds a VMess proxy outbound (built by buildVmess) and a direct
 * "freedom" outbound (built by buildFreedom) to the template's outbounds array. It then puts a
 * single routing rule from buildRules, chosen by route mode, into the template's routing object,
 * and serializes the result.
 */
package com.misatro.android.vpn.proxy.model;

import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2rayConfig {
    /**
     * Parsed template that create writes into directly; it is not copied first.
     */
    private JSONObject rootJson;

    public V2rayConfig() {
        String config = Utils.readTextFromAssets("v2ray_config.json");
        try {
            // If parsing fails the exception is only printed, and rootJson stays null.
            rootJson = new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The outbound that appears first in V2Ray's list handles traffic that no rule matches, so
     * each mode sets both the order and the rule.
     */
    public String create(String vmessHost, int vmessPort, String vmessUuid, int vmessAlterId, int routeMode) {
        String config = "";
        try {
            JSONArray jsonArrayOutbounds = rootJson.getJSONArray("outbounds");
            JSONObject jsonObjectProxy = buildVmess(vmessHost, vmessPort, vmessUuid, vmessAlterId);

            JSONObject jsonObjectRouting = rootJson.getJSONObject("routing");
            JSONObject jsonObjectDirect = buildFreedom();

            // Mode 1 puts direct first and sends geoip "cn" addresses to the proxy (tag
            // "redirect"). Mode 2 puts the proxy first and routes the saved country's addresses
            // directly. Mode 3 puts the proxy first and routes private ranges directly. Any other
            // value adds no outbounds and sets no rules.
            if (routeMode == 1) {
                jsonArrayOutbounds.put(jsonObjectDirect);
                jsonArrayOutbounds.put(jsonObjectProxy);
                jsonObjectRouting.put("rules", buildRules(new String[]{}, new String[]{"ext:../../data/data/com.misatro.android.vpn.proxy/files/geoip.dat:cn"}, "redirect"));
            } else if (routeMode == 2) {
                jsonArrayOutbounds.put(jsonObjectProxy);
                jsonArrayOutbounds.put(jsonObjectDirect);

                // Reads the country code from preferences, defaulting to "cn", and lowercases it
                // to fit the geoip tag. For example, "JP" becomes ":jp".
                String country = SPUtil.getString("key.country", "cn").toLowerCase();
                jsonObjectRouting.put("rules", buildRules(new String[]{}, new String[]{"ext:../../data/data/com.misatro.android.vpn.proxy/files/geoip.dat:" + country}, "direct"));
            } else if (routeMode == 3) {
                jsonArrayOutbounds.put(jsonObjectProxy);
                jsonArrayOutbounds.put(jsonObjectDirect);

                jsonObjectRouting.put("rules", buildRules(new String[]{}, new String[]{"ext:../../data/data/com.misatro.android.vpn.proxy/files/geoip.dat:private"}, "direct"));
            }

            config = rootJson.toString();

        } catch (JSONException e) {
            // Any JSON error gives an empty string rather than a partial config.
            return "";
        }

        return config;
    }

    /**
     * Builds the proxy outbound. Its tag "redirect" is the one route mode 1 names as the rule
     * target. The nesting is settings.vnext[0].users[0], which holds the uuid and alterId with
     * security "auto", and multiplexing is turned off.
     */
    public JSONObject buildVmess(String vmess_host, int vmess_port, String vmess_uuid, int vmess_alterId) {
        JSONObject jsonObjectProxy = new JSONObject();
        try {
            jsonObjectProxy.put("protocol", "vmess");
            jsonObjectProxy.put("tag", "redirect");

            JSONObject jsonObjectProxy_settings = new JSONObject();
            JSONArray jsonArrayProxy_settings_vnext = new JSONArray();

            JSONObject jsonObjectProxy_settings_vnext = new JSONObject();
            jsonObjectProxy_settings_vnext.put("address", vmess_host);
            jsonObjectProxy_settings_vnext.put("port", vmess_port);

            JSONArray jsonArrayProxy_settings_vnext_users = new JSONArray();
            JSONObject jsonObjectProxy_settings_vnext_user = new JSONObject();
            jsonObjectProxy_settings_vnext_user.put("id", vmess_uuid);
            jsonObjectProxy_settings_vnext_user.put("alterId", vmess_alterId);
            jsonObjectProxy_settings_vnext_user.put("security", "auto");
            jsonArrayProxy_settings_vnext_users.put(jsonObjectProxy_settings_vnext_user);
            jsonObjectProxy_settings_vnext.put("users", jsonArrayProxy_settings_vnext_users);

            jsonArrayProxy_settings_vnext.put(jsonObjectProxy_settings_vnext);

            jsonObjectProxy_settings.put("vnext", jsonArrayProxy_settings_vnext);
            jsonObjectProxy.put("settings", jsonObjectProxy_settings);

            JSONObject jsonObjectProxy_mux = new JSONObject();
            jsonObjectProxy_mux.put("enabled", false);
            jsonObjectProxy.put("mux", jsonObjectProxy_mux);
        } catch (Exception e) {

        }
        return jsonObjectProxy;
    }

    /**
     * Builds the direct outbound with empty settings. Its tag "direct" matches the rule target in
     * modes 2 and 3.
     */
    public JSONObject buildFreedom() {
        JSONObject jsonObjectDirect = new JSONObject();
        try {
            jsonObjectDirect.put("protocol", "freedom");
            jsonObjectDirect.put("settings", new JSONObject());
            jsonObjectDirect.put("tag", "direct");
        } catch (Exception e) {

        }
        return jsonObjectDirect;
    }

    /**
     * Returns an array holding exactly one "field" rule. A "domain" or "ip" key is added only when
     * its input array is non-empty. For example, domain {} and ip {"geoip:x"} give
     * [{"type":"field","outboundTag":tag,"ip":["geoip:x"]}].
     */
    public JSONArray buildRules(String[] domain, String[] ip, String outboundTag) {
        JSONArray arrayRules = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "field");
            obj.put("outboundTag", outboundTag);

            if (domain.length > 0) {
                JSONArray domain_array = new JSONArray();
                for (String s : domain) {
                    domain_array.put(s);
                }
                obj.put("domain", domain_array);
            }

            if (ip.length > 0) {
                JSONArray ip_array = new JSONArray();
                for (String s : ip) {
                    ip_array.put(s);
                }
                obj.put("ip", ip_array);
            }

            arrayRules.put(obj);
        } catch (JSONException e) {

        }
        return arrayRules;
    }
}
