/*
 * Maps an organization number to a key that pairs it with its parent inside the main
 * organization's top branch of the entity tree, caching each answer. The constructor fixes that
 * branch prefix and seeds the cache with the main org's key; access resolves and memoizes other
 * orgs. Period, year and scenario are not tracked, so those getters return null.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private static final long serialVersionUID = 1L;
    private Long _mainOrgId;
    private String _mainOrgNum;
    private Long _modelId;
    private String cube;
    private String superParentLongNum;
    /**
     * Cache from org number to resolved key, seeded in the constructor and filled lazily by
     * access, so each org is resolved once per instance.
     */
    private Map<String, String> snapshot;

    public Long get_mainOrgId() {
        return _mainOrgId;
    }

    public Long get_modelId() {
        return _modelId;
    }

    public OrgRelaMembSupplier(Long mainOrgId, String mainOrgNum, Long modelId) {
        this._mainOrgId = mainOrgId;
        this._mainOrgNum = mainOrgNum;
        this._modelId = modelId;
        this.snapshot = new HashMap<>(1);

        initSuperParentLongNumber();
    }

    public String getCube() {
        // The model number is looked up once by id; getModelNumber reads this same field, so it
        // stays null until getCube has run.
        if (cube == null) {
            cube = MemberReader.findModelNumberById(this._modelId);
        }

        return cube;
    }

    @Override
    public String access(String orgNum) {
        if (!this.snapshot.containsKey(orgNum)) {
            this.snapshot.put(orgNum, getRelaMembInMainOrgTreeStruct(orgNum));
        }

        return this.snapshot.get(orgNum);

    }

    @Override
    public String getCurrentPeriod() {
        return null;
    }

    @Override
    public String getCurrentYear() {
        return null;
    }

    @Override
    public String getCurrentScenario() {
        return null;
    }

    @Override
    public String getModelNumber() {
        return this.cube;
    }

    private String getRelaMembInMainOrgTreeStruct(String orgNum) {
        IDNumberTreeNode org = null;
        IDNumberTreeNode baseOrg = MemberReader.findMemberByNumber(this.getCube(),
                DimEntityNumEnum.ENTITY.getNumber(), orgNum);
        List<IDNumberTreeNode> nodes = new ArrayList<>();

        if (baseOrg != null) {
            if (isInMainBranch(baseOrg.getLongNumber())) {
                nodes.add(baseOrg);
            }

            for (IDNumberTreeNode node : baseOrg.getShareNodes()) {
                if (isInMainBranch(node.getLongNumber())) {
                    nodes.add(node);
                }
            }
        }

        // One match picks that node and no match falls back to the base node. Two or more matches
        // leave org null, so the raw orgNum is returned.
        if (nodes.size() == 1) {
            org = nodes.get(0);
        } else if (nodes.isEmpty()) {
            org = baseOrg;
        }

        String pNum = (org != null && org.getParent() != null) ? org.getParent().getNumber() : null;

        // Parent P1 and org O1 give P1_O1. A parent numbered RateEntity or a null org returns
        // orgNum unchanged.
        return (org != null && !"RateEntity".equals(pNum)) ? String.join("_", pNum, org.getNumber()) : orgNum;
    }

    /**
     * With prefix A!B, both A!B and A!B!C match, but A!BC does not, because of the trailing
     * separator.
     */
    private boolean isInMainBranch(String longNumber) {
        return longNumber.equals(this.superParentLongNum)
                || longNumber.startsWith(this.superParentLongNum + "!");
    }

    private void initSuperParentLongNumber() {
        IDNumberTreeNode org = MemberReader.findMemberById(this._modelId, DimEntityNumEnum.ENTITY.getEntityNum(), this._mainOrgId);
        String pNum = org.getParent() == null ? null : org.getParent().getNumber();

        String split = String.valueOf('!');
        String[] splitArr = org.getLongNumber().split(split);

        // Keeps the first two '!' segments: A!B!C gives A!B, and a single-segment A stays A.
        this.superParentLongNum = (splitArr.length >= 2) ? String.join(split, splitArr[0], splitArr[1]) : splitArr[0];

        if (!"RateEntity".equals(pNum)) {
            this.snapshot.put(this._mainOrgNum, String.join("_", pNum, this._mainOrgNum));

            // Without a parent, the main org maps to its own number, replacing the joined value
            // put just above.
            if (pNum == null) {
                this.snapshot.put(this._mainOrgNum, this._mainOrgNum);
            }
        }
    }
}
