/*
 * Validates and prepares extension-model formulas before they are calculated. initFormula runs
 * initParams on each formula. initParams resolves the model, the cube, the extension model and its
 * group, then checks the dimension members and the extension fields, and stores the results on the
 * formula. A failing step records an InvalidParamException on the formula and returns, and later
 * steps check hasException so they do nothing further. Subclasses give the parameter positions and
 * decide how the checked left and right items are written back, through updatebyVs.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.disclosure.util.DmCurrencyUtil;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * Subclasses supply the four parameter positions (model, dims, extension model, measures) and the
 * updatebyVs hook. Every shared step reads its parameters through those positions.
 */
public abstract class AbstractFidmExtCalculate<T extends FidmExtCommonFormula > extends AbstractFidmCalculate<FidmExtCommonFormula> {

    private static final String NUMBER = "number";

    /**
     * Resource project passed to ResManager.loadKDString for every localized error message in this
     * class.
     */
    private static final String PROJECT = "fi-bcm-business";


    /**
     * Prepares every formula in originalFormulas one at a time. A formula that fails keeps its
     * exception and does not stop the others.
     */
    @Override
    protected void initFormula() {
        originalFormulas.forEach(f -> {
            initParams(f);
        });
    }

    /**
     * The steps run in a fixed order because each one depends on the one before it. The model id
     * is needed to find the extension model and its group, and the cube is needed for the member
     * checks and the Dseq map.
     */
    protected void initParams(FidmExtCommonFormula f) {
        if (f.hasException()) {
            return;
        }

        // Fewer than three parameters is rejected at once, before any parameter is read by
        // position.
        if (f.getParamList().size()<3) {
            f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于3，请检查公式。","AbstractFidmExtCalculate_1",PROJECT)));
            return;
        }


        String showNumber = getParam(f, getModelIndex());

        // The model is matched on its shownumber, not its number. The number and id loaded here
        // are stored on the formula further down.
        Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_model",
                "id,number,shownumber", new QFBuilder().add("shownumber", "=", showNumber).toArray()));
        if (!model.isPresent()) {
            f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。","AbstractFidmCalculate_2",PROJECT)));
            return;
        }
        f.setShownumbner(showNumber);

        String cube = this.getCube(f);

        Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
        f.setShownumbner(showNumber);
        f.setCube(cube);
        f.setShortNumber2Num(shortNumber2Num);


        String extnumber = getParam(f, getExtModelIndex());

        // The extension model is matched by number inside the model just found, so the same
        // extension number in another model is not picked up.
        Optional<DynamicObject> extmodel = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_extendsmodel",
                "id,number,extendsgroup", new QFBuilder().add("number", "=", extnumber)
                        .and("model", "=", model.get().getLong("id")).toArray()));
        if (!extmodel.isPresent()) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展模型%s不存在，请检查公式。","AbstractFidmExtCalculate_2",PROJECT),extnumber)));
            return;
        }

        // The group is looked up by the extendsgroup.number of the extension model. Its number and
        // grouptype are stored as a pair.
        DynamicObject groupObj = ExtDimensionHelper.getExtGroupByNumber(model.get().getLong("id"), extmodel.get().getString("extendsgroup.number"));
        f.setExtModel(new Pair(extmodel.get().getLong("id"), extnumber));
        f.setExtGroup(new Pair(groupObj.getString("number"), groupObj.getString("grouptype")));

        f.setModel(new Tuple(model.get().getLong("id"),model.get().getString("shownumber"), model.get().getString("number")));
        // Member checking may set an exception. Sorting the parameters and loading the Dseq map
        // still run afterwards.
        checkMemberIsExit(f, shortNumber2Num, cube);

        sortFormulaParamList(f);

        Map<String, Integer> memberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
        f.setMemberNum2Dseq(memberNum2Dseq);
    }

    /**
     * Checks every dimension member listed in the dims parameter and collects the entity, currency
     * and process members. It rewrites the BP and E parameters where needed, then sorts the
     * measures parameter into dimension items (left) and extension fields (right) before handing
     * both lists to updatebyVs.
     */
    public void checkMemberIsExit(FidmExtCommonFormula f, Map<String, String> shortNumber2Num, String cube) {

        if (f.hasException()){
            return;
        }

        int detailYearPeroidindex=getDimsIndex();
        String dimAndMembers = getParam(f, detailYearPeroidindex);
        // The dims parameter is a comma-separated list of items, one per dimension. Empty items
        // are skipped below.
        String[] dim2MemArr = dimAndMembers.split(",");

        //-------------------------------------------------------------------------
        // 开始检验成员是否正确
        List<String> left=new ArrayList(8);
        List<String> right=new ArrayList(8);
        List<String> allDimShortNumbers=new ArrayList<>(8);

        List<String> entitys = new ArrayList<>(8);
        List<String> currencys = new ArrayList<>(8);
        List<String> processs = new ArrayList<>(8);
        for (String item : dim2MemArr) {
            if (StringUtils.isEmpty(item))continue;

            String[] splitArr = VDmFormula.splitDimAndMemb(item);
            // Items whose dimension short number is not in the cube's shortNumber2Num map are
            // ignored entirely. They are also left out of allDimShortNumbers.
            if (shortNumber2Num.containsKey(splitArr[0])) {

                // Outer braces are stripped and members are split on ';'. For example "{A;B}"
                // becomes "A;B" and then the list [A, B]; a bare "A" stays [A].
                String para =  splitArr[1].startsWith("{")&&splitArr[1].endsWith("}")?splitArr[1].substring(1,splitArr[1].length()-1):splitArr[1];
                List<String> members = Arrays.asList(para.split(";"));
                // Any of ec, dc or pc among the currency members, in any case, marks the formula
                // for the currency handling further down.
                if ("C".equalsIgnoreCase(splitArr[0]) && members.stream().anyMatch(s -> s.equalsIgnoreCase("ec") || s.equalsIgnoreCase("dc") || s.equalsIgnoreCase("pc"))) {
                    f.setUseEcDcPcStr(Boolean.TRUE);
                }
                for (String member : members) {
                    IDNumberTreeNode membernode=null;
                    // An entity member written as parent_org is split at its first underscore. For
                    // example "P_X_Y" gives parent "P" and org "X_Y". Only the org is looked up,
                    // and then its parent link is checked.
                    if ("E".equalsIgnoreCase(splitArr[0]) && member.contains("_")) {
                        int index = member.indexOf("_");
                        String parentnumber = member.substring(0, index);
                        String orgnumber = member.substring(index + 1);
                        membernode = MemberReader.findMemberByNumber(cube, DimEntityNumEnum.ENTITY.getNumber(), orgnumber);
                        checkParentChild(parentnumber,membernode);
                    }else {
                        membernode = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(splitArr[0]), member);
                    }
                    // A member is kept only when it resolves to a real node. Otherwise "$all"
                    // registers the whole dimension, and anything else sets an exception and stops
                    // the check.
                    if (membernode!=null&&membernode!=IDNumberTreeNode.NotFoundTreeNode) {
                        if ("E".equalsIgnoreCase(splitArr[0])){
                            entitys.add(member);
                        }else if ("C".equalsIgnoreCase(splitArr[0])){
                            currencys.add(member);
                        }else if ("BP".equalsIgnoreCase(splitArr[0])){
                            processs.add(member);
                        }

                    }else if ("$all".equalsIgnoreCase(member.toLowerCase(Locale.ENGLISH))){
                        //维度为$all即代表查询该维度下的所有成员，向f注册下
                        f.addAllCols(splitArr[0]);
                    }else{
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("成员或者变量%s不存在，请检查公式。","AbstractFidmExtCalculate_3",PROJECT),member)));
                        return;
                    }
                }
                allDimShortNumbers.add(splitArr[0]);
            }
        }


        // With no explicit process members, or with BP given as $all, the detailoricess members
        // are added and the BP parameter is rewritten to that list.
        if (processs.size()==0 || f.getMemberinAllCols("BP")) {
            processs.addAll(detailoricess);
            changeDimParam(f, "BP", processs);
        }
        // Currency handling runs only when ec, dc or pc was used and the entity dimension is not
        // $all. The last argument of handleECDC tells it whether the process was open (all or none
        // given).
        if (f.getUseEcDcPcStr()==Boolean.TRUE && !f.getMemberinAllCols("E")) {
            MultiKeyMap orgCurrencyMap = DmCurrencyUtil.handleECDC(f.getCube(), entitys, currencys, processs,(f.getMemberinAllCols("BP")||processs.size()==0));
            f.addCurrency(currencys.toArray(new String[0]));
            // If DC is requested while BP is $all, the entity list is kept as written. Otherwise
            // only the entities derived from the returned orgCurrencyMap remain in the E
            // parameter.
            List<String> validEntitys = currencys.contains("DC") && f.getMemberinAllCols("BP") == Boolean.TRUE ? entitys : getEntitysFormMap(orgCurrencyMap);
            changeDimParam(f, "E", validEntitys);
            f.setOrgCurrencymap(orgCurrencyMap);
        }

        int extdetailYearPeroidindex=getMeasuresIndex();
        String extdimAndMembers = getParam(f, extdetailYearPeroidindex);
        String[] extdim2MemArr = extdimAndMembers.split(",");

        String extnumber = getParam(f, getExtModelIndex());

        // The extension model is queried again, this time through model.shownumber, because only
        // the parameters are at hand here.
        QFilter extmodelFilter=new QFilter(NUMBER, "=",extnumber).and("model.shownumber", "=", getParam(f, getModelIndex()));
        DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extmodelFilter});

        List<String> extfields=new ArrayList<>(8);
        // Each measures item is either a cube dimension short number (sent to left) or a field of
        // the extension model (sent to right and extfields). An unknown field records an
        // exception, but the loop keeps going over the remaining items.
        for (String item : extdim2MemArr) {
            if (shortNumber2Num.containsKey(item)) {
                left.add(item);
            }else{
                QFilter fieldFilter=new QFilter("extmodelid","=",extmodel.getLong("id")).and("extfield.number", "=", item);
                DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield,extfield.number", new QFilter[]{fieldFilter});
                if (Objects.isNull(fieldCol)) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展维成员%s不存在，请检查公式。","AbstractFidmExtCalculate_4",PROJECT),item)));
                }else {
                    right.add(item);
                    extfields.add(item);
                }
            }
        }
        f.setExtfields(extfields.toArray(new String[0]));

        // The multi-row pair carries an empty first array and the extension fields as the second.
        f.setMultiRow(new Pair<>(new String[0], extfields.toArray(new String[0])));

        //dims列
        f.setAllDimShortNumber(allDimShortNumbers.toArray(new String[0]));

        //成员列
        updatebyVs(f,left,right);

    }

    /**
     * 判断变量类型对参数的影响
     */
    public void dimchangebyVar(String dim,String type,FidmExtCommonFormula f){
        // Only the $all type, compared without case, has an effect: it removes the dimension from
        // the dims parameter entirely.
        if ("$all".equals(type.toLowerCase(Locale.ENGLISH))){
            //去除该维度
            changeOneDimParam(f, dim,"");
        }

    }

    /**
     * 改变一个指定的维度的参数
     */
    public void changeOneDimParam(FidmExtCommonFormula f,String dim,String value){
        // Rebuilds the dims parameter with one dimension replaced. For example, dim "c" with value
        // "" turns "E.A,C.B" into "E.A", and value "X" turns it into "E.A,C.X". The dimension is
        // upper-cased before comparing, so only upper-case prefixes in the parameter match.
        int detailYearPeroidindex=getDimsIndex();
        String dimAndMembers = getParam(f, detailYearPeroidindex);
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        List<String> result = new ArrayList<>(dim2MemList.size());
        for (String temp : dim2MemList) {
            String[] dim2MemArr = temp.split("\\.");
            if (Objects.equals(dim.toUpperCase(Locale.ENGLISH),dim2MemArr[0])) {
                if (StringUtils.isNotEmpty(value)) result.add(dim2MemArr[0]+"."+value);
            } else {
                result.add(temp);
            }
        }
        // Removing and re-inserting at the same index keeps every other parameter at its position,
        // which the index getters rely on.
        f.getParamList().remove(detailYearPeroidindex);
        f.getParamList().add(detailYearPeroidindex, new ParamItem(new StringExpr(String.join(",",result))));
    }
    /**
     * Position of the model shownumber in the parameter list.
     */
    @Override
    abstract int getModelIndex();
    /**
     * Position of the comma-separated dimension.member list.
     */
    @Override
    abstract int getDimsIndex();
    /**
     * Position of the extension model number.
     */
    abstract int getExtModelIndex();
    /**
     * Position of the measures list that is split into dimension items and extension fields.
     */
    abstract int getMeasuresIndex();
    /**
     * Receives the measures items split into cube dimension short numbers (left) and extension
     * field numbers (right), in their original order.
     */
    abstract void updatebyVs(FidmExtCommonFormula f,List<String> left,List<String> right);
}
