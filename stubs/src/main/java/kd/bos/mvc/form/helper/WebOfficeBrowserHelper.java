// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.form.helper;

import java.util.stream.Collectors;

public class WebOfficeBrowserHelper {
    public static String buildUrl(WebOfficeBrowserParam param) {
        String query = param.getParams().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return param.getFormId() + "?hideAddressBar=" + param.isHideAddressBar() + (query.isEmpty() ? "" : "&" + query);
    }
}
