/*
 * A serializable holder for the address, user name and password of one connection. The three
 * values are set in the constructor and exposed only through getters.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * 多维库连接信息
 */
public class DatasourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String address;

    private String username;

    private String password;

    public DatasourceModel(String address, String username, String password) {
        this.address = address;
        this.username = username;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
