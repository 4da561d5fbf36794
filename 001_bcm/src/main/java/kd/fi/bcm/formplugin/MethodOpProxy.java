/*
 * Wraps an operation run for a plug-in and logs at info level its key, the plug-in class, app,
 * model and elapsed milliseconds. Instances are made only through createInstance and hold no
 * changing state.
 */
package kd.fi.bcm.formplugin;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs an operation on behalf of a plug-in outside its page (for example a stage commit started
 * from a task), recording which application, model, plug-in and operation it was and how long it
 * took.
 */
public class MethodOpProxy {

    private static final Log log = LogFactory.getLog(MethodOpProxy.class);

    private final String appId;
    private final String modelNumber;
    private final Class<?> pluginClass;
    private final String opKey;

    private MethodOpProxy(String appId, String modelNumber, Class<?> pluginClass, String opKey) {
        this.appId = appId;
        this.modelNumber = modelNumber;
        this.pluginClass = pluginClass;
        this.opKey = opKey;
    }

    public static MethodOpProxy createInstance(String appId, String modelNumber, Class<?> pluginClass, String opKey) {
        return new MethodOpProxy(appId, modelNumber, pluginClass, opKey);
    }

    public <T> T executeWithResult(Supplier<T> operation) {
        // The log line is written in finally, so it appears even when the operation throws; the
        // exception then propagates unchanged.
        long start = System.currentTimeMillis();
        try {
            return operation.get();
        } finally {
            // A null plug-in class is logged as an empty name.
            log.info(String.format("op %s of %s (app %s, model %s) took %d ms", opKey,
                    pluginClass == null ? "" : pluginClass.getSimpleName(), appId, modelNumber,
                    System.currentTimeMillis() - start));
        }
    }
}
