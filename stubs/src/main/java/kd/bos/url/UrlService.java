// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.url;

public class UrlService {
    private static String domainContextUrl = "http://localhost:8080/ierp";

    public static String getDomainContextUrl() {
        return domainContextUrl;
    }

    public static String getAttachmentFullUrl(String url) {
        if (url == null || url.startsWith("http")) {
            return url;
        }
        return domainContextUrl + "/attachment/download.do?path=" + url;
    }
}
