/*
 * Gives each thread its own context, which maps cube numbers to OlapSandBoxConnection instances.
 * The order is: openSandBoxEnv registers an uninitialised entry, initOlapConnection attaches and
 * opens the real connection, getOlapConnection returns it, and closeSandBoxEnv or close removes
 * and closes entries. isSandboxEnv reports only whether a cube is registered, not whether its
 * sandbox is active.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.util.ThreadLocals;

public class OlapSandBoxContext implements AutoCloseable {

    private final Map<String, OlapSandBoxConnection> currentConnectionPool = new ConcurrentHashMap<>(1);


    private static final ThreadLocal<OlapSandBoxContext> current = ThreadLocals.create(OlapSandBoxContext::new);

    public static OlapSandBoxContext get() {
        return current.get();
    }


    public boolean isSandboxEnv(String cubeNumber) {
        return currentConnectionPool.containsKey(cubeNumber);
    }


    public void openSandBoxEnv(String cubeNumber) {
        // computeIfAbsent keeps an existing entry, so opening twice does not replace an
        // initialised connection.
        currentConnectionPool.computeIfAbsent(cubeNumber, k -> new OlapSandBoxConnection());
    }


    @Override
    public void close() {
        // The keys are copied first because closeSandBoxEnv removes entries from the map being
        // iterated.
        new HashSet<>(currentConnectionPool.keySet()).forEach(this::closeSandBoxEnv);
    }

    public void closeSandBoxEnv(String cubeNum) {
        OlapSandBoxConnection sandBoxConnection = currentConnectionPool.remove(cubeNum);
        if (sandBoxConnection != null) {
            sandBoxConnection.close();
        }
    }

    public void initOlapConnection(String cubeNum, OlapConnection olapConnection) {
        getOlapSandBoxConnection(cubeNum).initOlapConnection(olapConnection);
    }


    public OlapConnection getOlapConnection(String cubeNum) {
        return getOlapSandBoxConnection(cubeNum).getOlapConnection();
    }

    private OlapSandBoxConnection getOlapSandBoxConnection(String cubeNum) {
        // This returns null for an unregistered cube, so initOlapConnection and getOlapConnection
        // then fail with a NullPointerException.
        return currentConnectionPool.get(cubeNum);
    }


}
