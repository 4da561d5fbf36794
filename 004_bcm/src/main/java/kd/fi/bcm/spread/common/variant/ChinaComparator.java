/*
 * Builds a Comparator from collation rules held in the classpath resource common/py.txt and caches
 * it in a static field. The first successful call reads the whole resource as UTF-8 into one
 * string and hands it to RuleBasedCollator. Later calls return the cached instance.
 */
package kd.fi.bcm.spread.common.variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.RuleBasedCollator;
import java.util.Comparator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class ChinaComparator {

    private static int BUFFER_SIZE = 8096;

    private static Comparator<Object> _cmp = null;

    public static Comparator<Object> getInstance() {
        // A failed build leaves _cmp null, so the next call tries the load again.
        if (_cmp != null) {
            return _cmp;
        }
        final StringBuilder rules = new StringBuilder(102400);
        int count;
        final char[] buffer = new char[BUFFER_SIZE];
        final ClassLoader cl = ChinaComparator.class.getClassLoader();
        try (InputStream is = cl.getResourceAsStream("common/py.txt")) {
            // This RuntimeException is not an IOException, so it passes the outer catch unchanged.
            if (is == null) {
                throw new RuntimeException(ResManager.loadKDString("不存在文件common/py.txt", "ChinaComparator_0", "fi-bcm-common", new Object[0]));
            }

            try (InputStreamReader isr = new InputStreamReader(is, "UTF-8")) {
                // Reading stops when a read returns -1 at end of
                // stream.
                while ((count = isr.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                    rules.append(buffer, 0, count);
                }

                _cmp = new RuleBasedCollator(rules.toString());
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("装载资源文件common/py.txt", "ChinaComparator_1", "fi-bcm-common", new Object[0]));
            }
        } catch (IOException ex) {
            throw new RuntimeException(ResManager.loadKDString("不存在文件common/py.txt", "ChinaComparator_0", "fi-bcm-common", new Object[0]), ex);
        }
        return _cmp;
    }
}
