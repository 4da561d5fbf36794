/*
 * Asks a remote site over HTTP for its list of data centres, and parses the JSON answer into pairs
 * of account id and account name.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.common.Pair;

/**
 * Calls to the site a model is transferred to.
 */
public class ModelTransferHelper {

    private static final int HTTP_CONN_TIMEOUT = 3000;
    private static final int HTTP_READ_TIMEOUT = 10000;

    /** The data centres (account id, name) of the site at siteUrl; none for an empty address or answer. */
    public static List<Pair<String, String>> listSiteAccounts(String siteUrl) throws IOException {
        List<Pair<String, String>> accounts = new ArrayList<>(8);
        if (siteUrl == null || siteUrl.trim().isEmpty()) {
            return accounts;
        }
        // One trailing slash is dropped so the API path joins with a single slash.
        String base = siteUrl.trim().endsWith("/") ? siteUrl.trim().substring(0, siteUrl.trim().length() - 1) : siteUrl.trim();
        // Posts an empty JSON object with no headers, waiting at most 3000 ms to connect and 10000
        // ms to read.
        String response = HttpClientUtils.postjson(base + "/api/getAllAccounts.do", Collections.emptyMap(), "{}", HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
        Object body = response == null || response.trim().isEmpty() ? null : JSON.parse(response);
        // Accepts either an object that wraps the list under "data" or a bare array. Any other
        // shape gives no accounts, and items that are not objects are skipped.
        if (body instanceof JSONObject) {
            body = ((JSONObject) body).get("data");
        }
        if (body instanceof JSONArray) {
            for (Object item : (JSONArray) body) {
                if (item instanceof JSONObject) {
                    JSONObject account = (JSONObject) item;
                    accounts.add(Pair.onePair(account.getString("accountId"), account.getString("accountName")));
                }
            }
        }
        return accounts;
    }
}
