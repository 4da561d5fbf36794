/*
 * Pairs one OLAP connection with a sandbox handle created from it. The sandbox methods are called
 * by reflection through MethodUtils, and any failure there becomes a KDBizException about the
 * client version. initOlapConnection must run first: it opens the connection, creates the sandbox
 * and checks the sandbox flag, and getOlapConnection checks the flag again on every call. close
 * shuts the sandbox before the connection and logs failures instead of rethrowing them.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.beanutils.MethodUtils;

class OlapSandBoxConnection implements AutoCloseable {
    private final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(OlapSandBoxConnection.class);
    private OlapConnection olapConnection;
    private AutoCloseable sandBoxConnection;

    public void initOlapConnection(OlapConnection conn) {
        // Only the first connection passed in is kept. Later calls are ignored, even with a
        // different connection.
        if (this.olapConnection == null) {
            this.olapConnection = conn;
            this.olapConnection.Open();
            sandBoxConnection = createSandbox();
            checkSandboxEnv();
        }
    }

    public AutoCloseable createSandbox() {
        try {
            // A null argument array invokes the no-argument method. Any exception, including a
            // missing method, maps to the same version message.
            return (AutoCloseable) MethodUtils.invokeMethod(olapConnection, "createSandbox", null);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("沙箱环境未开启，请检查多维库客户端版本。", "OlapSandBoxContext_1", "fi-bcm-business", new Object[0]));
        }
    }


    public boolean isSandboxEnv() {
        try {
            return (boolean) MethodUtils.invokeMethod(olapConnection, "isSandboxEnv", null);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("沙箱环境未开启，请检查多维库客户端版本。", "OlapSandBoxContext_1", "fi-bcm-business", new Object[0]));
        }
    }

    public OlapConnection getOlapConnection() {
        checkSandboxEnv();
        return olapConnection;
    }

    private void checkSandboxEnv() {
        if (!isSandboxEnv()) {
            throw new KDBizException(ResManager.loadKDString("沙箱环境被意外关闭或者开启失败。", "OlapSandBoxContext_2", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    public void close() {
        try {
            // Both closes share one try, so if the sandbox close throws, the OLAP connection is
            // not closed. The error is only logged.
            this.sandBoxConnection.close();
            this.olapConnection.Close();
        } catch (Throwable t) {
            logger.error(ResManager.loadKDString("沙箱链接关闭异常，请检查：", "OlapSandBoxContext_3", "fi-bcm-business", new Object[0]), t);
        }
    }

}
