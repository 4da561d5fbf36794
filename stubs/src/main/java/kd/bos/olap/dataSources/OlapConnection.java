// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {
    private final String connectionString;
    private String userName;
    private String password;
    private boolean open;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
    }

    String getCubeName() {
        for (String part : connectionString.split(";")) {
            int i = part.indexOf('=');
            if (i > 0 && "initialcatalog".equalsIgnoreCase(part.substring(0, i).trim())) {
                return part.substring(i + 1).trim();
            }
        }
        return connectionString;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * This only sets a flag. Unlike the platform connection, it contacts no server and never
     * checks the user name or password set above.
     */
    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        Close();
    }
}
