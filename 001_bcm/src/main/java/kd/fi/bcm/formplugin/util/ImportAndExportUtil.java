/*
 * Turns export content into a download address. A workbook is written to memory as .xlsx, and text
 * is encoded as UTF-8 under the given suffix. Both are saved to the temporary file cache, which
 * returns the URL.
 */
package kd.fi.bcm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;

/** 导出文件写入临时文件缓存，返回下载地址 */
public class ImportAndExportUtil {

    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()));
        }
    }

    public static String writeJsFile(String content, String fileName, String suffix) throws IOException {
        return saveAsUrl(fileName + "." + suffix, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static String saveAsUrl(String fileName, InputStream in) throws IOException {
        // try-with-resources closes the input stream after the cache call, including when
        // saveAsUrl throws.
        try (InputStream stream = in) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, stream, 10000);
        }
    }
}
