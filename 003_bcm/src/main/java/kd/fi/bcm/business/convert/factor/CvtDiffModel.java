/*
 * Turns the left side of a difference formula into an ordered list of member parameters and
 * evaluates the right side. Both constructors store the formula, load the model's non-system
 * dimensions and then build the parameters. Because of this, getLeftParams, getLeftAccountNumber
 * and getLeftChangeTypeNumber are filled after construction. setRightresult must be called with a
 * CalculateService before getRightresult returns anything but null. Each constructor sets only one
 * of rightStatus and ternaryStatus.
 */
package kd.fi.bcm.business.convert.factor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class CvtDiffModel {
    private String leftformla;
    private ExpressStatus rightStatus;
    /**
     * Keys first, second and third hold the condition and the two branches read by setRightresult.
     */
    private Map<String,ExpressStatus> ternaryStatus;
    private BigDecimal rightresult;
    private String accountNumber;
    private String changeTypeNumber;
    private String[] leftParams;
    /**
     * Short numbers of the model's non-system dimensions; any that the left side does not name is
     * filled with its short number plus None.
     */
    private List<String> userDefinedDim = new ArrayList<>(10);

    public CvtDiffModel(String leftformla, ExpressStatus rightStatus, ICvtContext ctx, Map<String, Integer> dimOrderMap) {
        this.leftformla= leftformla;
        this.rightStatus = rightStatus;
        initDefinedDim(ctx);
        makeUpLeftParams(ctx, dimOrderMap);
    }


    public CvtDiffModel(String leftformla,Map<String,ExpressStatus> ternaryStatus, ICvtContext ctx, Map<String, Integer> dimOrderMap) {
        this.leftformla= leftformla;
        this.ternaryStatus = ternaryStatus;
        initDefinedDim(ctx);
        makeUpLeftParams(ctx, dimOrderMap);
    }


    /**
     * Reads number, short number, sequence and system flag of the dimensions whose model number
     * matches the context's model, through the cache.
     */
    private void initDefinedDim(ICvtContext ctx) {
        BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,shortnumber,dseq,issysdimension", new QFBuilder()
                .add("model.number", "=",ctx.getModelVo().number)
                        .toArray()).values().forEach(e -> {
            if(!e.getBoolean("issysdimension")) {
                userDefinedDim.add(e.getString("shortnumber"));
            }
        });
    }


    /**
     * With a single right expression, its value is used. Otherwise the first ternary expression
     * must evaluate to a Boolean, which picks the second or third. Any exception, including a
     * missing map or a non-Boolean condition, sets the result to zero and returns false, so a
     * failed evaluation can be told apart from a real zero.
     */
    public boolean setRightresult(CalculateService service) {
        boolean is = true;
        try {
            if (rightStatus != null){
                rightresult = new BigDecimal(service.evalExpress(rightStatus).toString());
            }else {
                boolean ifValue= (Boolean) service.evalExpress(ternaryStatus.get("first"));
                if(ifValue){
                    rightresult = new BigDecimal(service.evalExpress(ternaryStatus.get("second")).toString());
                }else{
                    rightresult = new BigDecimal(service.evalExpress(ternaryStatus.get("third")).toString());
                }

            }
        } catch(Exception e) {
            rightresult = BigDecimal.ZERO;
            is = false;
        }
        return is;
    }

    public BigDecimal getRightresult() {
        return rightresult;
    }

    public String getLeftAccountNumber() {
        return accountNumber;
    }

    public String getLeftChangeTypeNumber() {
        return changeTypeNumber;
    }

    public String[] getLeftParams() {
        return leftParams;
    }

    private void makeUpLeftParams(ICvtContext ctx, Map<String, Integer> dimOrderMap) {

        // Strips V(, closing brackets and quotes, then splits on commas; for example
        // V("X.m1","Y.m2") gives X.m1 and Y.m2.
        String[] split = leftformla.replaceAll("V\\(", "").replaceAll("\\)", "").replaceAll("\"","").split(",");
        List<String> all = new ArrayList<>(10);
        all.addAll(Arrays.asList(split));
        // Year, period and, when dimOrderMap has MC, the MC member are taken from the conversion
        // context unless the formula names them with a quoted prefix.
        if(!leftformla.contains("\"FY.")) {
            all.add("FY."+ctx.getCvtYearVo().number);
        }
        if(!leftformla.contains("\"P.")) {
            all.add("P."+ctx.getCvtPeriodVo().number);
        }
        if(dimOrderMap.containsKey("MC")
                && !leftformla.contains("\"MC.")) {
            all.add("MC."+ctx.getCvtOrgVo().number);
        }

        // Scenario, entity and currency members are dropped whatever the formula says.
        all.removeIf(a -> {
            String [] s = VFormula.splitDimAndMemb(a);
            if(!DimTypesEnum.SCENARIO.getShortNumber().equals(s[0])
                    && !DimTypesEnum.ENTITY.getShortNumber().equals(s[0])
                    && !DimTypesEnum.CURRENCY.getShortNumber().equals(s[0])) {
                return false;
            }
            return true;
        });
        // Orders entries by dimension position in dimOrderMap. Every dimension left here must be a
        // key there, since a missing one yields null and fails on unboxing. For example, positions
        // FY=1, P=2, X=3 give FY, P, X.
        all.sort((p1, p2) -> {
            String s1 = VFormula.splitDimAndMemb(p1)[0];
            String s2 = VFormula.splitDimAndMemb(p2)[0];
            return dimOrderMap.get(s1) - dimOrderMap.get(s2);
        });
        List<String> params = new ArrayList<>(10);
        Set<String> dimKeys = new HashSet<>(16);
        all.forEach(a -> {
            String [] s = VFormula.splitDimAndMemb(a);
            // An audit trail member is replaced by the context's difference audit trail when the
            // model has that dimension. The change type is recorded only when the model has a
            // change-type dimension; otherwise getLeftChangeTypeNumber stays null.
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(ctx.getModelVo().number);
            boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(ctx.getModelVo().number);
            if(DimTypesEnum.AUDITTRIAL.getShortNumber().equals(s[0]) && existAuditTrailDimension) {
                params.add(ctx.getCvtDiffAudittrial());

            } else {
                params.add(s[1]);

            }
            if(DimTypesEnum.ACCOUNT.getShortNumber().equals(s[0])) {

                // If several entries name the account dimension, the last one wins.
                accountNumber = s[1];

            } else if(DimTypesEnum.CHANGETYPE.getShortNumber().equals(s[0]) && existChangeTypeDimension) {

                changeTypeNumber = s[1];

            }
            dimKeys.add(s[0]);
        });
        // Unnamed user-defined dimensions are appended after the sorted list, in load order rather
        // than dimOrderMap order.
        userDefinedDim.forEach(u -> {
            if(!dimKeys.contains(u))
                params.add(u + "None");
        });

        leftParams = params.toArray(new String[0]);
    }
}
