/*
 * Resolves which currency an organization (entity member) uses in a given period, taking dated
 * currency change records into account, and maintains those records. Most lookups turn a year and
 * period into the period's last date through PeriodUtils. They then query bcm_entitymembertree for
 * a change record whose effective date is on or before that date and whose expiry is on or after
 * it or empty. On a hit, the record's currency is copied into the returned row's currency fields;
 * when nothing matches, the query runs again without date filters and the base currency is
 * returned. Several single-org lookups are memoized per thread through ThreadCache or
 * BcmThreadCache, and getCurrencyDyn turns a row's currency number and model into a currency
 * member, while the upgrade methods seed change records where an organization has none.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.base.Joiner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class OrgCurrencyServiceHelper {
    /**
     * Matches a change record with no expiry date; it is OR-ed into each expiry filter so that an
     * open-ended record counts as in force on any date from its effective date onward.
     */
    private static QFilter expdateNullQf = new QFilter("currencychangerds.currencyexpdate", "is null", null);
    /**
     * The same open-ended test, applied to the parent's change records by
     * getParentOrgModelAndCurrency.
     */
    private static QFilter pExpdateNullQf = new QFilter("parent.currencychangerds.currencyexpdate", "is null", null);
    /**
     * Receives the parse error from upgradeOrgChangeRdForModelId.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(OrgCurrencyServiceHelper.class);



    /**
     * 根据组织id 获取其币别
     * 如果是pc且上级不是Entity，拿父节点币别，否则用当前点币别
     */
    public static DynamicObject getAdjustCurrencyDynByDc(Long orgId, Long yearId, Long periodId, boolean isPc) {
        // In the pc case the parent's currency is used unless the parent is the member numbered
        // Entity. If the org row is not found, orgId is left unchanged and the lookup below
        // decides the result.
        if (isPc) {
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent.id,parent.number",
                    new QFilter("id", "=", orgId).toArray());
            if (org != null && !"Entity".equals(org.getString("parent.number"))) {
                orgId = org.getLong("parent.id");
            }
        }
        // Returns null rather than throwing when no org row exists for the resolved id.
        DynamicObject curOrg = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        return curOrg;
    }

    /**
     * 根据组织id拿去对应时间点的币别，找不到组织就报错
     */
    public static DynamicObject getCurrencyDynByIdThrow(Long orgId, String yearNum, Long periodId) {
        // The period's last date, derived from the year number and the period, decides which
        // currency change record applies; the org row is memoized per thread.
        DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgId, yearNum, periodId);
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("该组织可能已被删除，请重新打开报表","OrgCurrencyServiceHelper_1","fi-bcm-business"));
        }
        return OrgCurrencyServiceHelper.getCurrencyDyn(org);
    }

    /**
     * 根据组织id拿去对应时间点的币别，找不到组织就返回空
     */
    public static DynamicObject getCurrencyDynById(Long orgId, String yearNum, Long periodId) {
        DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgId, yearNum, periodId);
        if (org == null) {
            return null;
        }
        return OrgCurrencyServiceHelper.getCurrencyDyn(org);
    }

    /**
     * 根据组织id拿去对应时间点的币别，找不到组织就报错
     */
    public static DynamicObject getCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
        // Memoized per thread under year, period and org, so the year member load and the currency
        // query run once per thread for the same triple. The year id is turned into its number
        // because the number-based overload does the date lookup.
        return BcmThreadCache.get("OCSH.GCDBIT", yearId, periodId, orgId, () -> {
            DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
            return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearDyn.getString("number"), periodId);
        });
    }

    /**
     * 根据组织id拿去对应时间点的币别，找不到组织就返回空
     */
    public static DynamicObject getCurrencyDynById(Long orgId, Long yearId, Long periodId) {
        // The year member comes from the cache by id; only its number is passed on, to the
        // non-throwing number-based overload.
        DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        return getCurrencyDynById(orgId, yearDyn.getString("number"), periodId);
    }

    /**
     * 查询上级币别，如果没有就返回自身币别
     *
     * @param orgId 组织id
     * @param yearId 年id
     * @param periodId 期间id
     * @return 币别dyn
     */
    public static DynamicObject getParentCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
        DynamicObject currency;
        // In this row the currency fields hold the parent's currency, after any parent change
        // record in force on the period's last date, while level and model belong to orgId itself.
        DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
        // An org with level below 3, or with no row, takes its own currency: for example, level 2
        // resolves through getCurrencyDynByIdThrow on itself, while level 3 or deeper uses the
        // parent currency from the row. The own-currency path throws if the org itself is gone.
        if (org == null || org.getInt("level") < 3) {
            currency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
            if (currency == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法查询得到任何币别数据 : %s", "OrgCurrencyServiceHelper_2", "fi-bcm-business"), orgId));
            }
            return currency;
        } else {
            // getCurrencyDyn reads currency.number, which here is aliased to the parent's
            // currency, together with the org's own model.
            currency = OrgCurrencyServiceHelper.getCurrencyDyn(org);
            if (currency == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法查询得到任何币别数据 : %s", "OrgCurrencyServiceHelper_2", "fi-bcm-business"), orgId));
            }
            return currency;
        }
    }

    /**
     * Resolves the currency from MemberReader's in-memory member tree instead of the database,
     * with no dated change records involved; the result is memoized per thread by orgId alone.
     */
    public static IDNumberTreeNode getParentCurrencyById(Long orgId,long modelId ){
        return ThreadCache.get("getParentCurrencyById"+orgId, () -> {
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId,orgId);
            String cyNum ;
            // The parent's currency is used only when the member exists, has a real parent and
            // sits at level 3 or deeper. Otherwise the member's own currency is taken, including
            // when the lookup returns NotFoundTreeNode.
            if (entity != IDNumberTreeNode.NotFoundTreeNode && entity.getParent() != null && entity.getParent() != IDNumberTreeNode.NotFoundTreeNode && entity.getLevel() >= 3) {
                cyNum =  entity.getParent().getCurrency();
            } else {
                cyNum = entity.getCurrency();
            }
            // A null or empty currency number ends the lookup with a business exception that names
            // orgId.
            if( StringUtils.isEmpty(cyNum) ) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法查询得到任何币别数据 : %s", "OrgCurrencyServiceHelper_2", "fi-bcm-business"), orgId));
            }
            // Currency members are looked up by model number, so the model id is converted first.
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberByNum(modelNum,cyNum);
            return cyNode;
        });

    }

    /**
     * 查询指定日期下组织的币别数据
     *
     * @param date  指定日期
     * @return 返回的查询结果中，已经用币别变更的RDS字段替换了币别字段
     */
    public static DynamicObject getTheDateCurrency(Long orgId, Date date) {
        // Memoized per thread under a key joined with '|' from the method name, orgId and date, so
        // the same org on a different date is queried separately.
        return ThreadCache.get(Joiner.on('|').join("getTheDateCurrency",orgId,date), () -> {
            QFilter idQf = new QFilter("id", "=", orgId);
            // Window test: a change record applies when its effective date is on or before date
            // and its expiry is on or after date or empty. For example, a record effective from
            // the start of period 3 with no expiry applies to every later date.
            QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", date);
            QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", date);
            expdateQf.or(expdateNullQf);
            QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
            String selectFields = "id,number,model,currency currency.id,currency.number";
            // Along with the base currency, the query selects the currency of the matching change
            // record so that it can replace currency.number.
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id"
                    + ",number,model,currency currency.id,currency.number,"
                    + "currencychangerds.currencyrds.number", filters);
            // When no record is in force on that date, the row is read again by id alone and keeps
            // the base currency. The result is null only when the org does not exist.
            if (org == null) {
                org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id"
                        + ",number,model,currency currency.id,currency.number", new QFilter[] { idQf });
            } else {
                // Only currency.number is replaced. getCurrencyDyn resolves the currency from this
                // number and the model, so currency.id keeps the base value here.
                org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            }
            return org;
        });
    }

    /**
     * 批量查询指定日期下组织的币别数据
     *
     * @param orgIds 组织id集合
     * @param date  指定日期
     * @return 返回的查询结果中，已经用币别变更的RDS字段替换了币别字段
     */
    public static DynamicObjectCollection getTheDateCurrency(Set<Long> orgIds, Date date) {
        // Batch form of the window lookup. It has no thread cache, and the rows come back as a
        // collection rather than keyed by id.
        QFilter idQf = new QFilter("id", "in", orgIds);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", date);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", date);
        expdateQf.or(expdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
        String selectFields = "id,model,currency.number";
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,model,currency.number," + "currencychangerds.currencyrds.number",
                filters);
        // The id-only fallback runs when the date-filtered query returns no row at all; in that
        // case every row keeps its base currency.
        if (orgs == null || orgs.size() == 0) {
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id"
                    + ",model,currency.number", new QFilter[] { idQf });
        } else {
            // Each date-matched row gets its change-record currency number copied over the base
            // one.
            for (DynamicObject org : orgs) {
                org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            }
        }
        return orgs;
    }

    /**
     * 批量查询指定日期下组织的币别数据
     *
     * @param orgIds 组织id集合
     * @param date  指定日期
     * @return 返回的查询结果中，已经用币别变更的RDS字段替换了币别字段
     */
    public static Map<Object, DynamicObject> getTheDateCurrencyMap(Set<Long> orgIds, Date date) {
        // Same window lookup as the collection form, but the result is indexed by id so callers
        // can access each org directly.
        QFilter idQf = new QFilter("id", "in", orgIds);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", date);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", date);
        expdateQf.or(expdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
        String selectFields = "id,model,currency.number";
        Map<Object,DynamicObject> resultMap = new HashMap<>();
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,model,currency.number," + "currencychangerds.currencyrds.number",
                filters);
        // The fallback also selects the change-record number, but currency.number is only
        // overwritten on the date-filtered path, so the fallback keeps the base currency.
        boolean dateMatched = true;
        if (orgs == null || orgs.size() == 0) {
            dateMatched = false;
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,model,currency.number," + "currencychangerds.currencyrds.number", new QFilter[] { idQf });
        }
        // When both queries are empty, for example for unknown ids, an empty map is returned
        // instead of null.
        if( orgs == null || orgs.size() == 0 ) {
            return resultMap;
        }
        for (DynamicObject org : orgs) {
            if (dateMatched) {
                org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            }
            // Keys are the Long ids. If several rows share an id, the later row replaces the
            // earlier one in the map.
            resultMap.put(org.getLong("id"), org);
        }
        return resultMap;
    }

    /**
     * The caller's filters select the org; the model, year number and period number give the date
     * on which the change record must be in force.
     */
    public static DynamicObject getOrgCurrency(QFilter[] qfs, Long modelId, String yearNum, String periodNum) {
        // The window is checked on the period's last day, so a change effective on any day up to
        // the period's end is picked up.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(modelId, yearNum, periodNum);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(OrgCurrencyServiceHelper.expdateNullQf);
        QFBuilder qfBuilder = new QFBuilder();
        // The caller's filters are added to a builder. The caller's array is not altered, and the
        // fallback below reuses it as it is.
        for (QFilter qf : qfs) {
            qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);
        String selectFields = "id,number,longnumber,currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber,currency.number," + "currencychangerds.currencyrds.number",
                qfBuilder.toArray());
        // Without a record in force, the base currency found by the caller's filters alone is
        // returned.
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber,currency.number", qfs);
        } else {
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        }
        return org;
    }

    /**
     * Returns the parent's currency aliased as currency.number, so callers read it the same way as
     * an org's own currency.
     */
    public static DynamicObject getParentOrgCurrency(QFilter[] qfs, Long modelId, String yearNum, String periodNum) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(modelId, yearNum, periodNum);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(OrgCurrencyServiceHelper.expdateNullQf);
        QFBuilder qfBuilder = new QFBuilder();
        for (QFilter qf : qfs) {
            qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);
        String selectFields = "id,parent,parent.currency.number currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,parent.currency.number currency.number," + "parent.currencychangerds.currencyrds.number"
                , qfBuilder.toArray());
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,parent.currency.number currency.number",
                    qfs);
        } else {
            // On a match, the parent's change-record currency replaces the aliased parent currency
            // number.
            org.set("currency.number", org.get("parent.currencychangerds.currencyrds.number"));
        }
        return org;
    }

    /**
     * Batch variant keyed on year and period ids; the window test uses the last date of that
     * period.
     */
    public static DynamicObjectCollection getOrgsCurrency(QFilter[] qfs, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(OrgCurrencyServiceHelper.expdateNullQf);
        QFBuilder qfBuilder = new QFBuilder();
        for (QFilter qf : qfs) {
            qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);
        String selectFields = "id,number,longnumber,currency.number";
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,currency.number," + "currencychangerds.currencyrds.number",
                qfBuilder.toArray());
        // When no row passes the window, every row is read again with the caller's filters only
        // and keeps its base currency.
        if (orgs == null || orgs.size() == 0) {
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,currency.number", qfs);
        } else {
            for (DynamicObject org : orgs) {
                org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            }
        }
        return orgs;
    }

    /**
     * Reads an org's currency and its parent's currency in one row, together with level and parent
     * identity, so callers can choose between them.
     */
    public static DynamicObject getOrgAndParentCurrency(QFilter[] qfs, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(OrgCurrencyServiceHelper.expdateNullQf);
        QFBuilder qfBuilder = new QFBuilder();
        for (QFilter qf : qfs) {
            qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);
        String selectFields = "id,level,number,parent.id,parent.number,currency.number,parent.currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,level,number,parent.id,parent.number,currency.number," + "parent.currency.number," +
                "currencychangerds.currencyrds.number,parent.currencychangerds.currencyrds.number", qfBuilder.toArray());
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,level,number,parent.id,parent.number,currency.number," + "parent.currency.number", qfs);
        } else {
            // On a match, both the own currency number and the parent currency number are replaced
            // from their change records.
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            org.set("parent.currency.number", org.get("parent.currencychangerds.currencyrds.number"));
        }
        return org;
    }

    public static DynamicObject getOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        // Memoized per thread. The prefix ending in 1 keeps the id-based keys apart from the
        // year-number overload, whose prefix ends in 2.
        return ThreadCache.get(Joiner.on('|').join("getOrgModelAndCurrency1",orgId,yearId,periodId), () -> {
            Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
            return getTheDateCurrency(orgId, periodLastDate);
        });

    }

    public static DynamicObject getOrgModelAndCurrency(Long orgId, String yearNum, Long periodId) {
        return ThreadCache.get(Joiner.on('|').join("getOrgModelAndCurrency2",orgId,yearNum,periodId), () -> {
            // Same lookup with the year given by number; PeriodUtils derives the period's last
            // date from it.
            Date periodLastDate = PeriodUtils.getPeriodLastDate(yearNum, periodId);
            return getTheDateCurrency(orgId, periodLastDate);
        });
    }

    /**
     * Not memoized: each call queries the whole id set again.
     */
    public static DynamicObjectCollection getOrgModelAndCurrency(Set<Long> orgIds, Long yearId, Long periodId) {
            Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
            return getTheDateCurrency(orgIds, periodLastDate);
    }

    /**
     * Map form keyed by org id, built by getTheDateCurrencyMap.
     */
    public static Map<Object, DynamicObject> getOrgModelAndCurrencyMap(Set<Long> orgIds, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        return getTheDateCurrencyMap(orgIds, periodLastDate);
    }


    /**
     * Filters on the parent's change records at the period's last date. The row returns the org's
     * own id, level, model and number, with the parent's currency aliased as currency.id and
     * currency.number.
     */
    public static DynamicObject getParentOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter idQf = new QFilter("id", "=", orgId);
        QFilter effdateQf = new QFilter("parent.currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("parent.currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(OrgCurrencyServiceHelper.pExpdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
        String selectFields = "id,parent,number,model,level,parent.number,parent.currency.id currency.id," + "parent.currency.number currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,number,model,level,parent.number,parent.currency.id currency.id," +
                "parent.currency.number currency.number,parent.currencychangerds.currencyrds.id,parent.currencychangerds.currencyrds.number", filters);
        // The fallback reads by id alone and returns the parent's base currency under the same
        // aliases.
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,number,model,level,parent.number,parent.currency.id currency.id," +
                    "parent.currency.number currency.number", new QFilter[] { idQf });
        } else {
            // Both id and number are replaced so that the row's currency identity matches the
            // change record.
            org.set("currency.id", org.get("parent.currencychangerds.currencyrds.id"));
            org.set("currency.number", org.get("parent.currencychangerds.currencyrds.number"));

        }
        return org;
    }

    /**
     * Expects a row that carries currency.number and model, as rows from getTheDateCurrency and
     * getParentOrgModelAndCurrency do. The currency member is matched by number within that model
     * and loaded through the platform cache.
     */
    public static DynamicObject getCurrencyDyn(DynamicObject org) {
        QFilter numberFilter = new QFilter("number", "=", org.getString("currency.number"));
        QFilter modelFilter = new QFilter("model", "=", org.getLong("model"));
        DynamicObject currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id" + ", name, number",
                new QFilter[] {
                        numberFilter,
                        modelFilter });
        return currencyDyn;
    }

    /**
     * Same currency member lookup for when the number and model id are already known.
     */
    public static DynamicObject getCurrencyDyn(String number, long modelId) {
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObject currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id" + ", name, number",
                new QFilter[] {
                        numberFilter,
                        modelFilter });
        return currencyDyn;
    }

    /**
     * Reads a fuller org row by id for a year and period. Currency id and number come from the
     * change record in force on the period's last date when one exists.
     */
    public static DynamicObject getOrgById(Long orgId, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);

        QFilter idQf = new QFilter("id", "=", orgId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(OrgCurrencyServiceHelper.expdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };

        String selectFields = "id,name,simplename,number,longnumber,model,parent.number,isleaf,level," +
                "cslscheme,currency.id,currency.number,isinnerorg";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,simplename,number,longnumber,model,parent.number,"
                + "isleaf,level,cslscheme,currency.id,currency.number,isinnerorg,"
                + "currencychangerds.currencyrds.id,currencychangerds.currencyrds.number", filters);
        if (org == null) {
            // The fallback reads by id alone and keeps the base currency.
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,simplename,number,longnumber,model,parent.number,"
                    + "isleaf,level,cslscheme,currency.id,currency.number,isinnerorg", new QFBuilder("id", "=", orgId).toArray());
        } else {
            org.set("currency.id", org.get("currencychangerds.currencyrds.id"));
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        }
        return org;
    }

    /**
     * The org is found by its number within modelId. On a match the currency name is swapped along
     * with the number.
     */
    public static DynamicObject getOrgById(Long modelId, String orgNum, String yearNum, String periodNum) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(modelId, yearNum, periodNum);

        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter numberQf = new QFilter("number", "=", orgNum);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(OrgCurrencyServiceHelper.expdateNullQf);
        QFilter[] filters = new QFilter[] { modelQf, numberQf, effdateQf, expdateQf };
        String selectFields = "id, currency.number, currency.name, model.beginyearofmonth";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, currency.number, currency.name, model.beginyearofmonth," +
                "currencychangerds.currencyrds.name, currencychangerds.currencyrds.number", filters);
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, currency.number, currency.name, model.beginyearofmonth", new QFilter[] { modelQf, numberQf
            });
        } else {
            org.set("currency.name", org.get("currencychangerds.currencyrds.name"));
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        }
        return org;
    }

    /**
     * Joins the three parts with underscores: for example, E1, Y1 and P1 give E1_Y1_P1. A null
     * part appears as the text null.
     */
    public static String getjointStr(String orgNum, String yearNum, String periodNum) {
        StringBuilder sb = new StringBuilder();
        sb.append(orgNum);
        sb.append("_");
        sb.append(yearNum);
        sb.append("_");
        sb.append(periodNum);
        return sb.toString();
    }


    /**
     * Seeds a first currency change record for each org in the model that has none yet but has a
     * base currency. The new record copies the base currency and takes the given effective date,
     * user and time.
     */
    public static void upgradeOrgCurrency(long modelId, long userId, Date modifytime, Date effdate) {
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,currency,currencychangerds,currencychangerds.currencyeffdate,currencychangerds.currencymodifier,"
                        + "currencychangerds.currencymodifytime,currencychangerds.currencyrds", new QFilter[] { qf });
        List<DynamicObject> lst = new ArrayList<>();
        for (DynamicObject org : orgs) {
            DynamicObjectCollection currencyRecords = org.getDynamicObjectCollection("currencychangerds");
            // Orgs that already have a record, or that have no base currency, are left out of the
            // save, so running this again changes nothing for them.
            if (currencyRecords.size() == 0 && org.getDynamicObject("currency") != null) {
                DynamicObject record = currencyRecords.addNew();
                record.set("currencyeffdate", effdate);
                record.set("currencymodifier", userId);
                record.set("currencymodifytime", modifytime);
                record.set("currencyrds", org.getDynamicObject("currency"));
                lst.add(org);
            }
        }
        if (lst.size() > 0) {
            // Saves only the orgs that received a record, in one batch; nothing is saved when no
            // org needed one.
            SaveServiceHelper.save(lst.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Gives every org in the model currency, business and name change records whose first entry
     * has seq 1, then saves every org it loaded.
     */
    public static void upgradeOrgChangedRecord(long modelId, long userId, Date modifytime, Date effdate) {
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,currency,currencychangerds," +
                "currencychangerds.currencyeffdate,currencychangerds.currencymodifier,currencychangerds.currencymodifytime," +
                        "currencychangerds.currencyrds,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizmodifier,bizchangerds.bizmodifytime," +
                        "namechangerds,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.namemodifier,namechangerds.namemodifytime,currencychangerds.seq,bizchangerds.seq,namechangerds" +
                        ".seq"
                        , new QFilter[] { qf });
        List<DynamicObject> lst = new ArrayList<DynamicObject>(10);
        for (DynamicObject org : orgs) {
            DynamicObjectCollection currencyRecords = org.getDynamicObjectCollection("currencychangerds");
            // Currency records follow upgradeOrgCurrency, plus seq 1 on the new record. Orgs that
            // already have records only get seq 1 on their first one, and orgs with neither
            // records nor a currency get no currency record.
            if (currencyRecords.size() == 0 && org.getDynamicObject("currency") != null) {
                DynamicObject record = currencyRecords.addNew();
                record.set("currencyeffdate", effdate);
                record.set("currencymodifier", userId);
                record.set("currencymodifytime", modifytime);
                record.set("currencyrds", org.getDynamicObject("currency"));
                record.set("seq", 1);
            } else if (currencyRecords.size() != 0) {
                currencyRecords.get(0).set("seq", 1);
            }

            DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
            // Business records are created even without a currency. An empty list gets one record
            // with changetype 1; otherwise a null effective date on the first record is filled in
            // and its seq is set to 1.
            if (bizchangerds.size() == 0) {
                DynamicObject record = bizchangerds.addNew();
                record.set("changetype", 1);
                record.set("bizeffdate", effdate);
                record.set("bizmodifier", userId);
                record.set("bizmodifytime", modifytime);
                record.set("seq", 1);
            } else {
                if (bizchangerds.get(0).get("bizeffdate") == null) {
                    bizchangerds.get(0).set("bizeffdate", effdate);
                }
                bizchangerds.get(0).set("seq", 1);
            }

            DynamicObjectCollection namechangerds = org.getDynamicObjectCollection("namechangerds");
            // Name records are seeded from the org's current name, with the same fill-in rule for
            // a null effective date.
            if (namechangerds.size() == 0) {
                DynamicObject record = namechangerds.addNew();
                record.set("namerds", org.getString("name"));
                record.set("nameeffdate", effdate);
                record.set("namemodifier", userId);
                record.set("namemodifytime", modifytime);
                record.set("seq", 1);
            } else {
                if (namechangerds.get(0).get("nameeffdate") == null) {
                    namechangerds.get(0).set("nameeffdate", effdate);
                }
                namechangerds.get(0).set("seq", 1);
            }

            // Every org is queued whether or not anything changed, so the save covers the whole
            // model.
            lst.add(org);
        }
        if (lst.size() > 0) {
            SaveServiceHelper.save(lst.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Upgrade entry point for one model. It uses the current time, the current request's user as
     * modifier, and the start of the model's first fiscal period as the effective date.
     */
    public static void upgradeOrgChangeRdForModelId(long modelId) {
        Date nowDate = TimeServiceHelper.now();
        // The request user id is a string and must parse as a long; otherwise
        // NumberFormatException propagates.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");

        // firstYear comes from the model's startfy plus a fixed offset, and beginperiod supplies
        // the month.
        int firstYear = model.getInt("startfy") + 1997 - 1;
        int firstMonth = model.getInt("beginperiod");
        String beginYearType = model.getString("beginyearofmonth");
        // When beginyearofmonth equals the index of FyEnum.PRE, the effective year moves back by
        // one.
        if (FyEnum.PRE.index.equals(beginYearType)){
            firstYear--;
        }
        // Builds year-month-01 text: a firstYear of N and a month of 4 give N-4-01, which the
        // yyyy-M-dd pattern parses as the first day of that month.
        String effdate = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
        try {
            upgradeOrgChangedRecord(modelId, userId, nowDate, dateFormat.parse(effdate));
        } catch (ParseException e) {
            logger.error(e);
        }
    }
}
