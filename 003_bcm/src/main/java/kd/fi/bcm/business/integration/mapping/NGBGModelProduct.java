/*
 * Supplies the budget-model source side. Its dimension rows live in bcm_isbaseentlist per scheme,
 * and its member filters point into the source model's eb_dataset and epm_dimension records.
 * preOutEntityData seeds the rows once per scheme. When the linked bcm_isngmodel record has user
 * type "1" and a data source equal to the current account, it reads them from local tables;
 * otherwise it calls the remote modelMemberQuery API with a login token. getDimDetailQFilter walks
 * scheme, then model, then dataset, then dimension to limit members to the chosen dimension.
 * checkDimNumbers returns the seeded rows keyed by number.
 */
package kd.fi.bcm.business.integration.mapping;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;

class NGBGModelProduct implements IProduct {

    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public boolean isMulti(String entityName) {
        return false;
    }

    @Override
    public String getDimEntityName(Long id) {
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[] {new QFilter("id", "=", id)});
        if (queryOne != null) {
            return queryOne.getString("entitynumber");
        }
        // Returns null when no row has that id.
        return null;
    }
    
    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        // 用核算体系作为过滤条件
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        // Needs the form's scheme field filled in; if it is null, the getLong call throws.
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        // Each lookup below assumes its record exists; a missing model or dataset makes the next
        // getLong call throw.
        long srcModelId = scheme.getLong("issrcmodel.id");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel", "id,modelsource", new QFilter("id","=",srcModelId).toArray());
        // 源头模型主数据集
        Long modelsource = model.getLong("modelsource");
        QFilter filter = new QFilter("id", "=", modelsource);
        QFilter[] filterData = { filter };
        DynamicObject dataSetPojo = QueryServiceHelper.queryOne("eb_dataset", "model", filterData);
        //源头模型id
        Long model1 = dataSetPojo.getLong("model");
       
        //选择后传来的维度上下文对象
        DynamicObject dim = (DynamicObject) formView.getFormShowParameter().getCustomParam("dimDyn");
        String number = dim.getString("number");
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("model", "=", model1).and(new QFilter("number", "=", number)).toArray());
        
        // If no dimension with that number exists in the model, 0 stands in for its id, so the
        // filter keeps both conditions instead of matching every dimension of the model.
        if (dimension != null) {
            return QFilter.of("model = ? and dimension = ? ", new Object[] {model1, dimension.getLong("id")});
        }else {
            return QFilter.of("model = ? and dimension = ? ", new Object[] {model1, 0L});
        }
    }
    @Override
    public void preOutEntityData(final DynamicObject scheme) {
        // 有则跳过
        boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[] {new QFilter("scheme", "=", scheme.get("id"))});
        // Seeds only when the scheme has no rows yet, so repeated calls add no duplicates.
        if(!exists) {
            //源头模型 id
            Long ngModelId = scheme.getLong("issrcmodel.id");
            
            // If the linked model record is missing, the check below skips both paths and nothing
            // is seeded.
            DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel", "id,modelsource,usertype,datasource,number,apptype,phonenumber,userurl,password,modelsourcenum",
                    new QFilter("id", "=", ngModelId).toArray());
            boolean isTrue=true;
            //同一个用户且同一个账套
            if(model != null) {
                // Both tests must pass for the local path: user type "1" alone, with a different
                // account, still goes remote.
                if("1".equalsIgnoreCase(model.getString("usertype")) && RequestContext.get().getAccountId().equalsIgnoreCase(model.getString("datasource"))) {
                    
                    sameUserTypeAndDataSource(scheme, model,isTrue);
                }else {
                    //跨账套或跨数据中心
                    differentUserTypeAndDataSource(scheme, model,isTrue);
                    
                }
            }
            
            
            
        }
        
    }

    /**
     * Remote path: decrypts the stored password, gets a login token for the remote URL and data
     * source, then posts the model and dataset numbers to modelMemberQuery with the token in the
     * accessToken header.
     */
    private void differentUserTypeAndDataSource(final DynamicObject scheme, DynamicObject model,boolean isTrue) {
        String dataSource =model.getString("datasource");
        String phoneNumber = model.getString("phonenumber");
        String userUrl = model.getString("userurl");
        KAESEncrypter ken = new KAESEncrypter();
        final String password = ken.decode(model.getString("password"));
        String loginToken  = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, password);
        Map<String, String> requestHeader = new HashMap<>(4);
        requestHeader.put("accessToken", loginToken);

        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", model.getString("modelsourcenum"));
        params.put("dataSetNumber", model.getString("number"));
        // Any failure in here, including the KDException thrown below for an unsuccessful result,
        // is rewrapped with the generic message, so the original detail survives only as the
        // cause.
        try {
            String fullUrl = userUrl + "/kapi/app/bgm/modelMemberQuery";
           
            String paramStr = JSONObject.toJSONString(params);
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 1800000);
            
            ApiResult res = JSONObject.parseObject(response, ApiResult.class);
            if (!res.getSuccess()) {
                throw  new KDException(BosErrorCode.systemError, new Object[]{"get dimensionInfo error" + res.getMessage()});
            }
            // Each element is expected to carry number, name and membermodel keys, which fill the
            // row's number, name and entity number.
            List<Map<String, Object>> data = (List<Map<String, Object>>) res.getData();
            
            // A null or empty result saves nothing and raises no error.
            if(data != null && data.size() > 0) {
                DynamicObject[] waitSave = new DynamicObject[data.size()];
                int i = 0;
                for(Map<String, Object> datum : data) {
                    DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
                    basedataList.set("number", datum.get("number"));
                    basedataList.set("name", datum.get("name"));
                    //membermodel表示维度实体名称一样
                    basedataList.set("entitynumber", datum.get("membermodel"));
                    basedataList.set("scheme", scheme);
                    basedataList.set("issys", isTrue);
                    basedataList.set("creator", RequestContext.get().getUserId());
                    basedataList.set("createtime", new Date());
                    waitSave[i] = basedataList;
                    i++;
                }
                
                SaveServiceHelper.save(waitSave);
                
            }
            
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[] {"get dimensionInfo error"});
        }
    }

    /**
     * Local path: reads the dataset's dimension entries and the model id from the same account's
     * tables, then builds one row per matching epm_dimension record.
     */
    private void sameUserTypeAndDataSource(final DynamicObject scheme, DynamicObject model,boolean isTrue) {
        // 源头模型主数据集
        Long modelsource = model.getLong("modelsource");
        QFilter filter = new QFilter("id", "=", modelsource);
        QFilter[] filterData = { filter };
        // The query returns one row per dataset dimension entry; collecting the ids into a set
        // removes repeats.
        DynamicObjectCollection dimDyns = QueryServiceHelper.query("eb_dataset", "model,entryentity.datasetdim.id", filterData);
        //dims 维度id集合
        Set<Long> dims = new HashSet<>(16);
        //模型id
        Long model1;
        for(DynamicObject obj : dimDyns) {
            Long membermodel = obj.getLong("entryentity.datasetdim.id");
            dims.add(membermodel);
        }
        
        // The model id comes from the first row, so an empty dataset result throws here.
        model1 = dimDyns.get(0).getLong("model");
        //实体维度number
        DynamicObjectCollection dynamicDims = QueryServiceHelper.query("epm_dimension", "membermodel,number,name", new QFilter("id","in",dims)
                .and(new QFilter("model","=",model1))
                .or(new QFilter("number","=","Account").and(new QFilter("model","=",model1)))
                .toArray());
        
        // The query above selects this model's dataset dimensions plus its Account dimension, even
        // when the dataset does not list Account; a record that meets both conditions comes back
        // once.
        DynamicObject[] waitSave = new DynamicObject[dynamicDims.size()];
        for(int i=0; i<dynamicDims.size();i++) {
            DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            basedataList.set("number", dynamicDims.get(i).getString("number"));
            basedataList.set("name", dynamicDims.get(i).getString("name"));
            //membermodel表示维度实体名称一样
            basedataList.set("entitynumber", dynamicDims.get(i).getString("membermodel"));
            basedataList.set("scheme", scheme);
            basedataList.set("issys", isTrue);
            basedataList.set("creator", RequestContext.get().getUserId());
            basedataList.set("createtime", new Date());
            waitSave[i] = basedataList;
        }
        
        // All rows are saved in a single call.
        SaveServiceHelper.save(waitSave);
        
    }

    @Override
    public Map<String, DynamicObject> checkDimNumbers(final DynamicObject scheme) {
        // A null scheme, or a scheme without rows, gives an empty map.
        if (scheme != null) {
            final long schemeId = scheme.getLong("id");
            //查询维度
            Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist", new QFilter[]{ new QFilter("scheme", "=", schemeId) });
            if (dimensions != null && dimensions.size() > 0) {
                // Two rows with the same number in one scheme would make toMap throw.
                return dimensions.values().stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v));
            }
        }
        return new HashMap<>();
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(final DynamicObject scheme) {
        // The missing-dimension checks return empty results, never null.
        return new HashMap<>();
    }

    @Override
    public String[][] getMissDim(final Map<String, DynamicObject> targMissCheckDim) {
        return new String[0][];
    }

    @Override
    public String byFrom() {
        return null;
    }
    @Override
    public String[][] getCombineSeq() {
        return new String[0][];
    }
}
