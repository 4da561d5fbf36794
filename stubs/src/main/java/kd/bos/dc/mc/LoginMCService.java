// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dc.mc;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dc.api.model.DBObject;

/** No management centre here: the account has no extra database instances. */
public class LoginMCService {
    public static LoginMCService create() { return new LoginMCService(); }

    public List<DBObject> getDbInstanceList(String accountId) { return new ArrayList<>(); }
}
