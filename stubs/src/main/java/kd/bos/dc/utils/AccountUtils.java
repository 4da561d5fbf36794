// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    /** Only the current account is known here. */
    public static List<Account> getAllAccounts(String tenantId) {
        Account a = new Account();
        a.setAccountId(RequestContext.get().getAccountId());
        a.setAccountName(a.getAccountId());
        List<Account> list = new ArrayList<>();
        list.add(a);
        return list;
    }
}
