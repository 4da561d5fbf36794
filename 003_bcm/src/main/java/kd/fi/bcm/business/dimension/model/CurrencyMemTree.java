/*
 * Adds one child node per currency listed on the model under the tree's "Currency" node, so the
 * preset tree includes the model's currencies before it is built and saved.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;

/**
 *  <p>货币预置成员的树模型构建类</p>
 */
public class CurrencyMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {
    private static final long serialVersionUID = 1L;
    public CurrencyMemTree() {}
    public CurrencyMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    @Override
    public void initSpecialTrees() {
        boolean isTrue = true;
        boolean isFalse = false;
        DynamicObject modelobj = this.getModel();

        // The model's currency value is a comma-separated list of currency ids; a null or blank
        // value adds nothing.
        if (modelobj.getString("currency") != null && !StringUtils.isEmpty(modelobj.getString("currency").trim())) {
            DynamicObject curr;
            BusinessDataServiceHelper.newDynamicObject("bd_currency");
            String[] ids = this.model.getString("currency").split(",");
            // When at least one listed currency is found, the tree must already contain a node
            // numbered "Currency", since its level, children and id are used below.
            AbstractDimensionMemTree parentobj = searchTree(this, "Currency");
            for (String currencyId : ids) {
                // Each piece must parse as a long. A piece with spaces or an empty piece, for
                // example from "1, 2" or "1,,2", throws NumberFormatException.
                long curid = Long.parseLong(currencyId);
                QFilter qf = new QFilter("id", "=", curid);
                curr = QueryServiceHelper.queryOne("bd_currency","number,name",new QFilter[]{qf});
                // Ids with no matching currency record are skipped without error.
                if (curr != null ) {
                    CurrencyMemTree cmt = new CurrencyMemTree(modelobj, this.getDimension());
                    cmt.setName(curr.getString("name"));
                    cmt.setNumber(curr.getString("number"));
                    // These storage and aggregation codes are fixed for every added currency.
                    // Because "4" is not "3", each currency gets its own member record in
                    // saveData.
                    cmt.setStoragetype("4");
                    cmt.setAggoprt("5");
                    cmt.setIsleaf(isTrue);
                    cmt.setLevel(parentobj.getLevel() + 1);
                    // The position follows the current child count: a parent that already has 2
                    // children gives the new node dseq 3.
                    cmt.setDseq(parentobj.getChildren().size() + 1);
                    cmt.setParent(parentobj.getId());
                    // Long number is the parent's long number, then '!', then the currency number,
                    // e.g. "P" and "N" give "P!N".
                    cmt.setLongnumber(parentobj.getLongnumber() + '!' + cmt.getNumber());
                    parentobj.getChildren().add(cmt);
                    parentobj.setIsleaf(isFalse);
                }
            }
        }
    }
}
