/*
 * Evaluates a batch of formulas that each return one attribute of a dimension member. Each formula
 * names a dimension (optionally "dim.member") and an attribute keyword. The keyword picks one of
 * three handlers: entity currency, account type/direction/exchange, or a user-defined property.
 * Each handler has a cell-bound variant, used when the formula carries a row/column dimension map,
 * that takes dimension and member from that map. Results and errors are written back onto each
 * formula; one formula failing does not stop the rest.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class GetDimAttrCalculate extends AbstractCalculate<GetDimAttrFormula> {

   /**
    * Maps the lower-cased attribute keyword a formula may pass to the field read from the account
    * member record, e.g. "accdirect" is read as "drcrdirect".
    */
   private static final Map<String, String> ACCOUNTATTR = Collections.unmodifiableMap(new HashMap<String, String>() {
       {
           this.put("acctype", "accounttype");
           this.put("accdirect", "drcrdirect");
           this.put("accexrate", "exchange");
       }
   });

   /**
    * Long-number paths of the ten defined-property slots on a member; getDefinedProperty reads
    * slots 1 to 10 from this selection.
    */
   private static final String SELECT_FIELDS_LONGNUMBER = "dpropertyid1.longnumber,"
           + "dpropertyid2.longnumber,dpropertyid3.longnumber,dpropertyid4.longnumber,"
           + "dpropertyid5.longnumber,dpropertyid6.longnumber,dpropertyid7.longnumber,"
           + "dpropertyid8.longnumber,dpropertyid9.longnumber,dpropertyid10.longnumber";
   /**
    * Lower-case keywords routed to the entity handler; callers lower-case the parameter with
    * Locale.ENGLISH before testing membership.
    */
   private static final List<String> ENTITYATTR = Arrays.asList("ec_code", "ec_name");
	@Override
	protected void execCalculate(List<GetDimAttrFormula> formulas) {
	    // Short-number to full-number map for the current cube; the handlers use it to turn the
	    // short dimension in a formula into the number used in queries and member lookups.
	    Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber());
        if(formulas.isEmpty()) {
            return;
        }
        // The try/catch is per formula, so an exception only sets that formula's message and the
        // loop moves on to the next formula.
        formulas.forEach(f -> {
            try {
                String dim = getParam(f, 0);
                String attrParam =  getParam(f, 1);
                // Dotted form carries the member itself: for "X.M1", split[0] "X" is the short
                // dimension and split[1] "M1" is the member number, so no cell context is needed
                // to find the member.
                if(StringUtils.isNotEmpty(dim) && dim.contains(".")) {
                    String[] split = dim.split("\\.");
                    String dimNumber = dimensionShortNumber2NumberMap.get(split[0]);
                    if(StringUtils.isEmpty(dimNumber)) {
                        f.setExceptionMsg(String.format(ResManager.loadKDString("%s维度不存在。", "GetDimAttrCalculate_01", "fi-bcm-business", new Object[0]), dim));
                    }
                    // Keyword order is entity keywords, then account keywords, then anything else
                    // is treated as a defined-property number.
                    if(ENTITYATTR.contains(attrParam.toLowerCase(Locale.ENGLISH))) {
                        getEntityAttrCal(dimensionShortNumber2NumberMap, f, split[0], split[1], attrParam);
                        return;
                    }
                    if(ACCOUNTATTR.containsKey(attrParam.toLowerCase(Locale.ENGLISH))) {
                        getAccountAttrCal(f, split[0], split[1], attrParam);
                        return;
                    }
                    getDefinedAttrCal(dimensionShortNumber2NumberMap, f, split[0], split[1], attrParam);
                    return;
                }
                // Plain form: the member comes from the formula's own dimension-to-member map,
                // keyed by full dimension number; without that map the dimension is reported as
                // missing.
                String dimNumber = dimensionShortNumber2NumberMap.get(dim);
                Optional<Map<String, String>> dim2MemMap = Optional.ofNullable(f.getDim2MemMap());
                if(!dim2MemMap.isPresent()) {
                    f.setExceptionMsg(String.format(ResManager.loadKDString("%s维度不存在。", "GetDimAttrCalculate_01", "fi-bcm-business", new Object[0]), dim));
                    return;
                }
                String memberStr = dim2MemMap.get().get(dimNumber);
                if(ENTITYATTR.contains(attrParam.toLowerCase(Locale.ENGLISH))) {
                    getEntityAttrCal(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
                } else if(ACCOUNTATTR.containsKey(attrParam.toLowerCase(Locale.ENGLISH))) {
                    getAccountAttrCal(f, dim, memberStr, attrParam);
                } else {
                    getDefinedAttrCal(dimensionShortNumber2NumberMap,f, dim, memberStr, attrParam);
                }
            } catch (Exception e) {
                f.setExceptionMsg(e.getMessage());
            }
        });
	}

    /**
     * Cell-bound formulas (non-null row/column map) take dimension and member from that map
     * instead of memberStr; the same split is used by the account and defined-property dispatchers
     * below.
     */
    private void getEntityAttrCal(Map<String, String> dimensionShortNumber2NumberMap,
                                  GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if(f.getColRowDim() != null) {
            getEntityAttrByCell(dimensionShortNumber2NumberMap, f, dim, attrParam);
        } else {
            getEntityAttr(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
        }
    }

    private void getAccountAttrCal(GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if(f.getColRowDim() != null) {
            getAccountAttrByCell(f, dim, attrParam);
        } else {
            getAccountAttr(f, dim, memberStr, ACCOUNTATTR.get(attrParam.toLowerCase(Locale.ENGLISH)));
        }
    }

    private void getDefinedAttrCal(Map<String, String> dimensionShortNumber2NumberMap,
                                   GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if(f.getColRowDim() != null) {
            getDefinedPropertyBycell(dimensionShortNumber2NumberMap,f, dim, attrParam);
        } else {
            getDefinedProperty(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
        }
    }

    /**
     * Triggers on the first map value found as a substring of the passed dimension string, then
     * reads "dimNum" and "dimMemNum" from the map; if nothing matches the formula gets no value.
     */
    private void getAccountAttrByCell(GetDimAttrFormula f, String cellValue, String attrParam) {
        for (String value : f.getColRowDim().values()) {
            if(cellValue.indexOf(value) != -1) {
                getAccountAttr(f, f.getColRowDim().get("dimNum"), f.getColRowDim().get("dimMemNum"), ACCOUNTATTR.get(attrParam.toLowerCase(Locale.ENGLISH)));
                break;
            }
        }
    }


    /**
     * EC_Name resolves the entity member, then looks up the member's currency number among the
     * cube's currency members and returns that member's name.
     */
    private void getEcName(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f,
                           String dim, String memberStr) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
                dimensionShortNumber2NumberMap.get(dim), memberStr);
        if(node == IDNumberTreeNode.NotFoundTreeNode) {
            f.setExceptionMsg(String.format(ResManager.loadKDString("%s成员不存在。", "GetDimAttrCalculate_02", "fi-bcm-business", new Object[0]), dim));
            return;
        }
        // node.getCurrency() is the same number that getEcCode returns directly.
        IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), node.getCurrency());
        f.setValue(currencyMemberByNum.getName());
    }


    /**
     * Only the entity dimension yields a value; any other dimension leaves the formula untouched.
     * Keywords are compared case-insensitively.
     */
    private void getEntityAttr(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if (dim.equals(DimTypesEnum.ENTITY.getShortNumber())) {
            if ("EC_Code".equalsIgnoreCase(attrParam)) {
                getEcCode(dimensionShortNumber2NumberMap, f, dim, memberStr);
            } else if ("EC_Name".equalsIgnoreCase(attrParam)) {
                getEcName(dimensionShortNumber2NumberMap, f, dim, memberStr);
            }
        }
    }

    /**
     * Same first-substring-match rule as getAccountAttrByCell, then delegates with the map's
     * "dimNum" and "dimMemNum".
     */
    private void getEntityAttrByCell(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String cellValue, String attrParam) {
        for (String value : f.getColRowDim().values()) {
            if(cellValue.indexOf(value) != -1) {
                getEntityAttr(dimensionShortNumber2NumberMap, f, f.getColRowDim().get("dimNum"), f.getColRowDim().get("dimMemNum"), attrParam);
                break;
            }
        }
    }

    /**
     * EC_Code returns the entity member's currency number as is; an unknown member sets the
     * "member does not exist" message instead.
     */
    private void getEcCode(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f,
            String dim, String memberStr) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
                dimensionShortNumber2NumberMap.get(dim), memberStr);
        if(node == IDNumberTreeNode.NotFoundTreeNode) {
            f.setExceptionMsg(String.format(ResManager.loadKDString("%s成员不存在。", "GetDimAttrCalculate_02", "fi-bcm-business", new Object[0]), dim));
            return;
        }
        f.setValue(node.getCurrency());
    }

    /**
     * First confirms a defined-property value numbered attrParam exists for this model and
     * dimension; only then is the member record loaded.
     */
    private void getDefinedProperty(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        DynamicObject dproPropert = BusinessDataServiceHelper.loadSingleFromCache("bcm_definedpropertyvalue", "number", new QFilter[]{new QFilter("number", "=", attrParam).and("model.number", "=", _ctx.getCubeNumber()).and("dimension.number", "=", dimensionShortNumber2NumberMap.get(dim))});
        if (dproPropert != null) {
            // The member is loaded from the entity backing this dimension, with the ten property
            // long numbers, filtered by member number, model and dimension.
            DynamicObject attrDy = BusinessDataServiceHelper.loadSingleFromCache(MemberReader.getEntityNumberByDim(_ctx.getCubeNumber(), dimensionShortNumber2NumberMap.get(dim)), SELECT_FIELDS_LONGNUMBER, new QFilter[]{new QFilter("number", "=", memberStr).and("model.number", "=", _ctx.getCubeNumber()).and("dimension.number", "=",dimensionShortNumber2NumberMap.get(dim))});
            if (attrDy != null) {
                // Slots are scanned in order and the first whose "!"-separated long number
                // contains attrParam wins; e.g. "A!B" splits to [A, B], so attrParam "B" matches
                // and that slot's name becomes the value.
                for (int i = 1; i <= 10; i++) {
                    String longNumber = attrDy.getString("dpropertyid"+i+".longnumber");
                    if(StringUtils.isNotEmpty(longNumber)) {
                        List<String> numbers = Arrays.asList(longNumber.split("!"));
                        if (numbers.contains(attrParam)) {
                            f.setValue(attrDy.getString("dpropertyid"+i+".name"));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cell-bound variant: same first-substring-match rule, then delegates with the map's "dimNum"
     * and "dimMemNum".
     */
    private void getDefinedPropertyBycell(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String attrParam) {
	    for (String value : f.getColRowDim().values()) {
            if(dim.indexOf(value) != -1) {
                getDefinedProperty(dimensionShortNumber2NumberMap, f, f.getColRowDim().get("dimNum"), f.getColRowDim().get("dimMemNum"), attrParam);
                break;
            }
        }
    }

	private void getAccountAttr(GetDimAttrFormula f, String dim, String memberStr, String attr) {
	    // Account attributes only apply to the account dimension. The member is looked up by
	    // number within the current model.
	    if(dim.equals(DimTypesEnum.ACCOUNT.getShortNumber())) {
	        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bcm_accountmembertree", "drcrdirect, accounttype, exchange", new QFilter[]{new QFilter("number", "=", memberStr).and("model.number", "=", _ctx.getCubeNumber())});
	        if(account != null) {
	            // attr is the field name already mapped through ACCOUNTATTR; the stored code is
	            // converted to its enum and the enum's display name becomes the formula value.
	            if(attr.equalsIgnoreCase("accounttype")) {
                    f.setValue(AccountTypeEnum.getEnum(account.getString(attr)).getName());
                } else if(attr.equalsIgnoreCase("drcrdirect")) {
                    f.setValue(DrCRDirectEnum.getDrCRDirectEnum(account.getString(attr)).getName());
                } else if(attr.equalsIgnoreCase("exchange")) {
                    f.setValue(ExchangeEnum.getExchangeEnumByIndex(account.getString(attr)).getName());
                }
            }
        }
    }

    @Override
    protected void initFormula() {}

    /**
     * A string-literal parameter yields its raw value; any other expression yields its toString()
     * text.
     */
    private String getParam(Formula f, int index) {
        ParamItem modelParam = f.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr) modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }
}
