/*
 * Formats cell display values for an adjustment query list. formatRow stores the current row and
 * whether its process number is in the related-process pool. getFormatValue reads that flag and
 * the scheme's dimensions to rewrite the value. Debit and credit amounts get number formatting,
 * business types become labels, and the merge number and dimension member columns become "number |
 * name". The dimension map and the business-type map are built on first use and then kept for this
 * instance.
 */
package kd.fi.bcm.business.adjust.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

@SuppressWarnings("unused")
class PackDataModel {

    /**
     * Last row passed to formatRow; isMerge always describes this row.
     */
    private DynamicObject currDy;
    private SchemeContext _cxt;
    private boolean isMerge = false;
    Map<String, Dimension> dimFields;
    private Map<String,String> bizType;

    public PackDataModel(SchemeContext schemeContext) {
       _cxt = schemeContext;
    }

    public void formatRow(DynamicObject dy) {
        // The check compares by reference, so when the same row object arrives again the cached
        // merge flag is kept and the process lookup is skipped.
        if(dy == currDy) {
            return ;
        }
        isMerge = OrgRelaProcessMembPool.isRelaProcess(dy.getString("process.number"));
        currDy = dy;
    }

    public Map<String, Dimension> getDimFields() {
        if (null == dimFields) {
            // Keys are the mapped field plus ".number", which matches the column keys. For
            // example, a dimension mapped to "entity" is found under "entity.number".
            dimFields = new HashMap<>(_cxt.getDimensions().size() + 1);
            _cxt.getDimensions().stream().forEach(e -> {
                // If two dimensions share a mapped field, the later one replaces the earlier, and
                // the returned previous value is discarded.
                Dimension dimension = dimFields.put(e.getFieldmapped()+".number", e);
            });
        }
        return dimFields;
    }

    public void getFormatValue(PackageDataEvent e) {
        String key = ((ColumnDesc) e.getSource()).getKey();
        if (DecimalColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            // Only the debit and credit decimal columns are reformatted; other decimal columns
            // keep the platform's value.
            if ("debit".equals(key) || "credit".equals(key)) {
                DynUtils.formatNumber(e);
            }
        } else if (BaseDataColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            if ("adjust.bussnesstype".equals(key)) {
                // The current format value is used as the lookup key, and a value without a
                // matching entry keeps its own text.
                e.setFormatValue(getBizType().getOrDefault(e.getFormatValue(),e.getFormatValue().toString()));
            }else  if("merge.number".equals(key)){
                // For related-process rows, the column shows the adjustment's entity member from
                // the entity member tree; other rows show "-".
                if(isMerge){
                    IDNumberTreeNode idNumberTreeNode =  MemberReader.findMemberById(_cxt.getModel(), "bcm_entitymembertree", DynUtils.getBaseId(e.getRowData(), "adjust.entity"));
                    e.setFormatValue(idNumberTreeNode.getNumber()+" | "+ idNumberTreeNode.getName());
                }else{
                    e.setFormatValue("-");
                }
            }else {
                // Other base-data columns change only when their key matches a dimension field.
                // The member is found in that dimension's entity by the row's base id.
                Dimension dim = getDimFields().get(key);
                if (dim != null) {
                    IDNumberTreeNode idNumberTreeNode =  MemberReader.findMemberById(_cxt.getModel(), dim.getEntity(), DynUtils.getBaseId(e.getRowData(),dim.getFieldmapped()));
                    e.setFormatValue(idNumberTreeNode.getNumber()+" | "+ idNumberTreeNode.getName());
                }
            }
        }
    }

    public Map<String,String>  getBizType(){
        if(bizType == null){
            bizType = AdjustBusinessTypeUtil.getBizType(_cxt.getModel());
        }
        return bizType;
    }


}
