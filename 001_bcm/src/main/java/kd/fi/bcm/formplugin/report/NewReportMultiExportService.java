/*
 * Builds one zip in memory from several files held in the temp file cache. The zip is saved back
 * to that cache, and its url is returned.
 */
package kd.fi.bcm.formplugin.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Batch export of reports: packs exported files into one zip.
 */
public class NewReportMultiExportService {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(NewReportMultiExportService.class);

    /** Zips the files (file name to temp file url) as "zipName.zip"; returns its url, or null when there is nothing or it fails. */
    public String zipFile(String zipName, Map<String, String> fileNameUrls) {
        // An empty map returns null before anything is created, which is the same result as a
        // failure.
        if (fileNameUrls.isEmpty()) {
            return null;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        // Entry names are encoded in GBK, not the default UTF-8, so non-ASCII file names are
        // written with that charset.
        try (ZipOutputStream zip = new ZipOutputStream(zipBuffer, Charset.forName("GBK"))) {
            for (Map.Entry<String, String> entry : fileNameUrls.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                // Each source file is copied through a 512-byte buffer and its stream is closed
                // before the next entry starts.
                try (InputStream in = cache.getInputStream(entry.getValue())) {
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, length);
                    }
                }
                zip.closeEntry();
            }
            // finish() writes the zip's central directory. Without it, the byte array taken on the
            // next line would not be a complete archive.
            zip.finish();
            return cache.saveAsUrl(zipName + ".zip", zipBuffer.toByteArray(), 5000);
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }
}
