/*
 * Sends a calculation request for each requested org from a pool thread started by the base class.
 * The org list comes from the "orgs" context value, or is the context's own org when that value is
 * missing. A single context object is reused: before each call its org, single-calc flag and
 * progress id are set, and then it is serialized with toString.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class McCalculateDispatcher extends AbstractMcDispatcher {

    @Override
    public void doDispatchService(ExecuteContext ctx) {
        List<SimpleItem> orgs = parseCustomParams(ctx);
        if (orgs.isEmpty()) {
            orgs.add(ctx.getOrg());
        }
        orgs.forEach(t -> {
            ctx.setOrg(t);
            ctx.setSingleCalc(true);
            setProgressId(ctx, (Long) t.getId());
            MsServiceHelper.invokeMcCalculateService(ctx.toString());
        });
        orgs.clear();
    }

    /**
     * [{id, number}, ...]
     *
     * @param ctx context
     */
    private List<SimpleItem> parseCustomParams(ExecuteContext ctx) {
        // A value "101,A;102,B" gives two items, ids 101 and 102 with numbers A and B.
        List<SimpleItem> results = new ArrayList<>(10);
        // id1,number1;id2,number2...
        String orgstr = (String) ctx.get("orgs");
        if (orgstr != null) {
            String[] orgsarr = orgstr.split(";");
            for (String org : orgsarr) {
                String[] orgarr = org.split(",");
                results.add(SimpleItem.newOne(Long.parseLong(orgarr[0]), orgarr[1]));
            }
        }
        return results;
    }

    private void setProgressId(ExecuteContext ctx, Long orgId) {
        Map<Long, Long> progressIds = (Map<Long, Long>) ctx.get("progressIds");
        if (Objects.isNull(orgId) || Objects.isNull(progressIds)) {
            return;
        }
        Long progressId = progressIds.get(orgId);
        // The progress id is replaced only when the map holds a valid id for this org; otherwise
        // the context keeps the one it already has.
        if (LongUtil.isvalidLong(progressId)) {
            ctx.setProgressId(progressId);
        }
    }
}
