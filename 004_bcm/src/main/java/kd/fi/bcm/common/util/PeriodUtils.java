/*
 * Converts and navigates the period and fiscal-year member numbers of a model. A period number is
 * a type prefix such as M_M, Q_Q, HF_HF, YD_M or YD_D followed by digits, and a year number is FY
 * followed by digits. Prefix parsing (splitPeriod, trans2IntPeriod, combiePeriod) feeds the
 * previous-period logic. That logic steps back within a year, wraps from a first period to the
 * prior year's last period, and for month periods follows adjustment periods through the
 * relatednumber, lastperiod and useyear properties of MemberReader's period nodes. Date helpers
 * turn a period row's effmonth, effday, expmonth and expday plus a year into instants in the
 * system default zone. Offset helpers shift a year/period pair and resolve it to member ids, and
 * many results are memoised in ThreadCache or GlobalCacheServiceHelper under string keys.
 */
package kd.fi.bcm.common.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * description:周期工具类 比如Q_Q1 代表周期季度第1季度
 */

public class PeriodUtils {

	/**
	 * Prefixes checked by hasSystemPrefix; unlike Standard_Period this also holds YW_ and matches
	 * at the type level (M_, Q_) rather than the full period prefix.
	 */
	private static final String[] array = {"M_","Q_","YD_","YW_","HF_"};

	public final static String P_M_01_PREFIX = "M_M";

	public final static String P_YD_M_PREFIX = "YD_M";
	public final static String P_YD_D_PREFIX = "YD_D";


	public final static String P_M_Q1_PREFIX = "M_Q";

	public final static String P_M_HF1_PREFIX= "M_HF";

	public final static String P_Q_HF1_PREFIX= "Q_HF";

	public final static String P_Q_Q1_PREFIX= "Q_Q";

	public final static String P_HF_HF1_PREFIX= "HF_HF";
	public final static String NOT_STANDARD_PERIOD="not_standard_period";
	public final static String FY_PREFIX = "FY";
	/**
	 * No entry is a prefix of another entry, so a period number starts with at most one of them;
	 * the loops below that test every entry therefore act on a single match.
	 */
	public final static Set<String> Standard_Period=Collections.unmodifiableSet(
			Sets.newHashSet(P_M_01_PREFIX,P_M_Q1_PREFIX,P_M_HF1_PREFIX,P_Q_HF1_PREFIX,P_Q_Q1_PREFIX,P_HF_HF1_PREFIX,P_YD_M_PREFIX,P_YD_D_PREFIX));
	/**
	 * The twelve ordinary months in order; getLastStandardMonth relies on this order to step back
	 * one month by index.
	 */
	public final static List<String> STANDARD_MONTH_PERIOD=Collections.unmodifiableList(
			Lists.newArrayList("M_M01", "M_M02", "M_M03", "M_M04", "M_M05", "M_M06", "M_M07", "M_M08", "M_M09", "M_M10", "M_M11", "M_M12"));
	public final static List<String> SPECIAL_MONTH_PERIOD=Collections.unmodifiableList(
			Lists.newArrayList("M_M13", "M_M14", "M_M15", "M_M16"));

	/** 每个月天数 */
	private static final int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];
	/**
	 * Default pattern for formatDate(Date), producing a day-level string with no time part.
	 */
	public static final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	public static final String IS_EXIST_JAN_LAST_PERIOD = "isExistJanLastPeirod";
	public static final String SPECIFIC_FY = "specificFy";
	public static final String SPECIFIC_PERIOD = "specificPeriod";
	public static final String IS_REMOVE_YEAR = "isRemoveYear";

	public static String formatDate(Date date) {
		return formatDate(date, df);
	}

	public static String formatDate(Date date, DateTimeFormatter df) {
		// The Date is read in the JVM's default zone, so the same instant can format to different
		// days on servers in different zones.
		LocalDateTime datetime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		return datetime.format(df);
	}
	/*
	 判断是否是标准周期
	 */
	public static boolean isStandardPeriod(String period){
		// Null or empty input is rejected here, so callers that check this first never reach the
		// startsWith calls below with null.
		if(StringUtils.isEmpty(period)){
			return false;
		}
		// Matching is by prefix only, so "M_M13" and "M_Mx" both count as standard.
		return Standard_Period.stream().anyMatch(p->period.startsWith(p));
	}

	/**
	 * Returns the single matching prefix, or NOT_STANDARD_PERIOD when none matches; period must be
	 * non-null because startsWith is called on it directly.
	 */
	public static String getPeriodType(String period){
		for(String pf:Standard_Period){
			if(period.startsWith(pf)){
				return pf;
			}

		}
		return NOT_STANDARD_PERIOD;
	}

	/**
	 * 把带前缀的周期,转换成对应的数字周期
	 * @param period
	 * @return
	 */
	public static Object trans2IntPeriod(String period){
		// Non-standard input fails fast with a business exception instead of returning 0.
		if(!isStandardPeriod(period)){
			throw new KDBizException(String.format("%s is not standard period prefix,can't trans to int value!",period));
		}
		int periodInt=0;
		for(String pf:Standard_Period){
			if(period.startsWith(pf)){
				String periodStr=period.substring(pf.length());
				// The result type depends on the suffix: "Q_Q3" yields the Integer 3 and "M_M01"
				// yields 1, while a non-numeric suffix makes the whole period string come back
				// unchanged.
				if(org.apache.commons.lang.math.NumberUtils.isNumber(periodStr)){
					periodInt=Integer.parseInt(period.substring(pf.length()));
				}else {
					return period;
				}
			}

		}
		return periodInt;
	}

	/**
	 * Same prefix rule as the single-argument version, but an adjustment period is first replaced
	 * by its related period. For example, M_M13 with relatednumber M_M02 yields 2.
	 */
	public static int trans2IntPeriod(String modelNum, String period) {
		if (!isStandardPeriod(period)) {
			throw new KDBizException(String.format("%s is not standard period prefix,can't trans to int value!", period));
		}
		int periodInt = 0;
		for (String pf : Standard_Period) {
			if (period.startsWith(pf)) {
				// 如果周期有关联周期，数字周期取当前周期关联周期的数字
				Optional<IDNumberTreeNode> node = getNodeByNumber(modelNum, period);
				if(node.isPresent()){
					String relatedNumber = (String)node.get().getProperty("relatednumber");
					period = StringUtils.isNotEmpty(relatedNumber) ? relatedNumber : period;
				}
				// The related number is cut at the original prefix's length, so it has to share
				// that prefix; a suffix that is not an integer throws NumberFormatException here.
				periodInt = Integer.parseInt(period.substring(pf.length()));
			}
		}
		return periodInt;
	}

	/**
	 * 转成具体的期间
	 * @param periodNum
	 * @return
	 */
	public static Optional<String> trans2SpecificPeriod(String modelNum,String currentRuntimePeriod,String periodNum,boolean isIncludeAdjPeriod) {
		// Resolves the keywords "LastPeriod" and "CurrentPeriod" against the runtime period; any
		// other value is taken as a literal period number.
		if("LastPeriod".equals(periodNum)){
			return getLastPeriod(modelNum,currentRuntimePeriod,isIncludeAdjPeriod);
		}else if("CurrentPeriod".equals(periodNum)){
			return Optional.of(currentRuntimePeriod);
		}else {
			return Optional.of(periodNum);
		}


	}

	/**
	 * Year-aware variant: "LastPeriod" goes through the lookup that considers adjustment periods
	 * valid in yearNum.
	 */
	public static Optional<String> trans2SpecificPeriod(String modelNum, String yearNum,String currentRuntimePeriod, String periodNum, boolean isIncludeAdjPeriod) {
		if ("LastPeriod".equals(periodNum)) {
			return getLastPeriod(modelNum, yearNum,currentRuntimePeriod, isIncludeAdjPeriod);
		} else if ("CurrentPeriod".equals(periodNum)) {
			return Optional.of(currentRuntimePeriod);
		} else {
			return Optional.of(periodNum);
		}
	}

	/**
	 * 转成具体的期间
	 * @param modelNum
	 * @param currentRuntimeScene 当前场景
	 * @param currentRuntimePeriod 当前期间
	 * @param currentRuntimeYear 当前年
	 * @param periodNum
	 * 年为当前年，某一个月和季度为指定期间,如果期间为上期，1月的特殊处理
	 * @return
	 */
	public static String[] trans2SpecificPeriodForReport(String modelNum,String currentRuntimeScene,String currentRuntimePeriod, String currentRuntimeYear, String periodNum) {
		// Missing context cannot be resolved, so the pair {year, periodNum} is passed through
		// unchanged, even if periodNum is a keyword.
		if(org.apache.commons.lang3.StringUtils.isAnyEmpty(modelNum,currentRuntimeScene,currentRuntimeYear,currentRuntimePeriod,periodNum)){
			return new String[]{currentRuntimeYear,periodNum};
		}
		if("LastPeriod".equals(periodNum)) {

			// The key covers model, scenario, year and period but not the keyword, which is fine
			// because only the LastPeriod branch uses it. The value is a {year, period} pair
			// computed once per thread-cache scope.
			return ThreadCache.get(modelNum + "_" + currentRuntimeScene + "_" + currentRuntimeYear + "_" + currentRuntimePeriod, () -> {
				String[] last;
				// Only the first period can cross into the previous year, so only it consults the
				// scenario's carry map; other periods step back inside the current year.
				if (isFirstPeriod(modelNum, currentRuntimePeriod)) {
					last=getLastPeriodByCarry(modelNum,currentRuntimeScene,currentRuntimePeriod,currentRuntimeYear);
				} else {
					last = getLastPeriodIncludeYear(modelNum,currentRuntimeYear, currentRuntimePeriod,true);
				}
				return last;
			});
		}else if("CurrentPeriod".equals(periodNum)){
			return new String[]{currentRuntimeYear, currentRuntimePeriod};
		}else {
			return new String[]{currentRuntimeYear, periodNum};
		}

	}

	/**
	 * Looks up the previous period through the bcm_carrymap row for this model, scenario and year,
	 * and returns {previous year, lastperiod number}. If the map exists but has no entry for the
	 * current year and period, it returns {null, current period}. Without a map it falls back to
	 * the ordinary calendar step.
	 */
	private static String[] getLastPeriodByCarry(String modelNum, String currentRuntimeScene, String currentRuntimePeriod, String currentRuntimeYear) {
		Long modelId= MemberReader.findModelIdByNum(modelNum);
		Long sceneId = MemberReader.findScenaMemberByNum(modelNum, currentRuntimeScene).getId();
		Long yearId= MemberReader.findFyMemberByNum(modelNum,currentRuntimeYear).getId();
		Long periodId=MemberReader.findPeriodMemberByNum(modelNum,currentRuntimePeriod).getId();
		QFilter modelQFilter = new QFilter("model", "=", modelId);

		DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", new QFilter[]{
				modelQFilter,
				new QFilter("scenario","=",sceneId),
				new QFilter("year", "=", yearId)
		});
		if (carryMap != null) {
			DynamicObjectCollection carrymapentry = carryMap.getDynamicObjectCollection("entryentity");
			// d.getLong returns a primitive, so the comparison with the boxed ids unboxes and
			// compares values rather than references.
			DynamicObject setting = carrymapentry.stream().filter(d -> d.getLong("curyear.id") == yearId && d.getLong("curperiod.id") == periodId).findAny().orElse(null);
			if(setting!=null){
				String lastPeriod=setting.getString("lastperiod.number");
				Optional<String> year = getLastYear(modelNum,currentRuntimeYear);
				// The year is the model's previous fiscal year, or null when that member does not
				// exist.
				return new String[]{year.orElse(null), lastPeriod};
			}
			return new String[]{null, currentRuntimePeriod};

		} else {
			return getLastPeriodIncludeYear(modelNum, currentRuntimeYear, currentRuntimePeriod, true);
		}
	}

	/**
	 * 转成具体FY，从上一年转成具体年
	 * @param modelNum
	 * @param currentRuntimeFy
	 * @param fyNum
	 * @return
	 */
	public static Optional<String> trans2SpecificFy(String modelNum, String currentRuntimeFy, String fyNum) {
		// Mirrors trans2SpecificPeriod for years: "LastYear" may resolve to empty when the model
		// has no earlier year, and other values pass through.
		if("LastYear".equals(fyNum)){
			return getLastYear(modelNum,currentRuntimeFy);
		}else if("CurrentYear".equals(fyNum)){
			return Optional.of(currentRuntimeFy);
		}else {
			return Optional.of(fyNum);
		}
	}

	/**
	 *
	 * @param periodNum
	 * 获取该期间的上一个期间，如果返回null,代表已经是最早的一个期间
	 *
	 * @return
	 */
	public static Optional<String> getLastPeriod(String modelNum, String periodNum, boolean isIncludeAdjPeriod) {
		// Results are cached globally per model, period and flag, so changing the period tree
		// affects answers only once that cache entry is refreshed. The first step refills the
		// static dayofMonth table from SysMembConstant before it is read in the YD_D branch.
		return GlobalCacheServiceHelper.getOrLoadNode("getLastPeriod:" + modelNum + periodNum + isIncludeAdjPeriod, ()-> {

			String lastPeriod = null;
			for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
				dayofMonth[i] = SysMembConstant.dayofMonth.get(i);
			}
			try {
				boolean isYD_Day = periodNum.startsWith("YD_");
				String[] splitArr = splitPeriod(periodNum);
				// A first period has no predecessor inside the year, so the answer is a last
				// period of the same type: with adjustments, the highest-numbered member sharing
				// the prefix, otherwise the fixed last period from transLastPeriod.
				if (isFirstPeriod(modelNum, periodNum)) {

					if (!isYD_Day && isIncludeAdjPeriod) {// 查找最后一期的调整
						QFBuilder qf = new QFBuilder();
						// "like prefix%" sorted "number desc" with limit 1 picks the
						// string-greatest number, so for M_M an adjustment such as M_M13 beats
						// M_M12 when it exists.
						qf.add("number", "like", splitArr[0] + "%");
						qf.add("model.number", "=", modelNum);
						DynamicObjectCollection coll = QueryServiceHelper
								.query("bcm_periodmembertree", "number", qf.toArray(), "number desc", 1);
						if (coll.size() > 0) {
							lastPeriod = coll.get(0).getString("number");
						}
					} else {
						// 返回上一年度的最后一期
						lastPeriod = transLastPeriod(splitArr[0]);
					}

				} else {
					if(isYD_Day) {
						if(P_YD_M_PREFIX.equals(splitArr[0])){
							// YD_M steps back one month with two-digit padding: YD_M05 becomes
							// YD_M04.
							lastPeriod = String.format("%02d", Integer.parseInt(splitArr[1]) - 1);
						}else if(P_YD_D_PREFIX.equals(splitArr[0])){
							// YD_D suffixes are MMDD. YD_D0315 becomes YD_D0314; on day 01 the
							// month is decremented and the day becomes dayofMonth at that
							// decremented month index.
							int mouth = Integer.parseInt(splitArr[1].substring(0,2));
							int day = Integer.parseInt(splitArr[1].substring(2));
							day--;
							if(day == 0){
								mouth--;
								day = dayofMonth[mouth];
							}
							lastPeriod = String.format("%02d%02d", mouth, day);
						}
						return Optional.ofNullable(splitArr[0] + lastPeriod);
					}
					// Ordinary periods step back by one. Values past the year end map to a fixed
					// predecessor: any M_M above 12 becomes M_M11, Q_Q above 4 becomes Q_Q3, and
					// HF_HF above 2 becomes HF_HF1. For example, Q_Q3 gives Q_Q2 and M_M05 gives
					// M_M04.
					int intPeriod = Integer.parseInt(splitArr[1]);
					if (intPeriod > 12 && P_M_01_PREFIX.equals(splitArr[0])) {// 特殊处理M_M13等
						intPeriod = 11;
					} else if (intPeriod > 4 && P_Q_Q1_PREFIX.equals(splitArr[0])) {// 特殊处理Q_Q5
						intPeriod = 3;
					} else if (intPeriod > 2 && P_HF_HF1_PREFIX.equals(splitArr[0])) {// 特殊处理HF_HF3
						intPeriod = 1;
					} else {
						intPeriod--;
					}
					lastPeriod = combiePeriod(intPeriod, splitArr[0]);
				}
			} catch (NumberFormatException e) {
				// A period whose suffix is not numeric has no computable predecessor and yields an
				// empty Optional rather than an exception.
				lastPeriod = null;
			}
			return Optional.ofNullable(lastPeriod);
		});
	}

	/**
	 * Same lookup, but reaching the earliest period raises a localized business exception instead
	 * of returning empty.
	 */
	public static String getLastPeriodElseThrowException(String modelNum, String periodNum, boolean isIncludeAdjPeriod) {
		String lastPeriod = getLastPeriod(modelNum, periodNum, isIncludeAdjPeriod).orElse(null);
			if(lastPeriod!=null) {
				return lastPeriod;
			}
			throw new KDBizException(ResManager.loadKDString("当前期间已经是该体系最早的期间。","PeriodUtils_0","fi-bcm-common"));
	}

	/**
	 *
	 * @param fyNum
	 * 获取上一年,取不到返回null
	 * @return
	 */
	public static Optional<String> getLastYear(String modelNum,String fyNum) {
		// The text after "FY" must be an integer or NumberFormatException is thrown. The
		// decremented year is returned only if that member exists in the model, so "FY" plus N
		// yields "FY" plus N-1 or empty.
		int year = Integer.parseInt(fyNum.substring("FY".length()));
		year--;
		String lastFY = "FY" + year;
		IDNumberTreeNode lastYear = MemberReader.findFyMemberByNum(modelNum, lastFY);
		if (IDNumberTreeNode.NotFoundTreeNode.equals(lastYear)) {
			lastFY = null;
		}
		return Optional.ofNullable(lastFY);
	}

	/**
	 *
	 * @param fyNum
	 * 获取下一年,取不到返回null
	 * @return
	 */
	public static Optional<String> getNextYear(String modelNum,String fyNum) {
		// Counterpart of getLastYear that adds one year; it returns empty when the model has no
		// member for the following year.
		int year = Integer.parseInt(fyNum.substring("FY".length()));
		year++;
		String lastFY = "FY" + year;
		IDNumberTreeNode lastYear = MemberReader.findFyMemberByNum(modelNum, lastFY);
		if (IDNumberTreeNode.NotFoundTreeNode.equals(lastYear)) {
			lastFY = null;
		}

		return Optional.ofNullable(lastFY);
	}
	/**
	 * Same as getLastYear, but hitting the model's earliest year raises a localized business
	 * exception.
	 */
	public static String getLastYearElseThrowException(String modelNum,String fyNum) {
		String lastFY = getLastYear(modelNum, fyNum).orElse(null);
		if(lastFY!=null) {
			return lastFY;
		}
		throw new KDBizException(ResManager.loadKDString("当前年已经是该体系最早的财年。","PeriodUtils_1","fi-bcm-common"));
	}

	/**
	 * Returns {year, period} for the previous period. The year moves back only when the current
	 * period is a first period (including adjustments related to M_M01), and either element may be
	 * null when no predecessor exists.
	 */
	public static String[] getLastPeriodIncludeYear(String modelNum,String currFYNum,String currPeriodNum, boolean isIncludeAdjPeriod) {
		Optional<String> lastPeriod = getLastPeriod(modelNum, currFYNum, currPeriodNum, isIncludeAdjPeriod);
		String periodNum= lastPeriod.orElse(null);
		if(PeriodUtils.isFirstPeriod(modelNum, currPeriodNum)){//本期为第一期，上期在上一年
			Optional<String> year = getLastYear(modelNum, currFYNum);
			return new String[]{ year.orElse(null), periodNum};
		}else{
			return new String[]{currFYNum,periodNum};
		}
	}

	/**
	 * Maps a period prefix to the last ordinary period of a year: M_M and YD_M to 12, YD_D to
	 * 1231, M_Q and Q_Q to 4, and the half-year prefixes to 2. For example, Q_Q becomes Q_Q4.
	 * Unknown prefixes throw.
	 */
	private static String transLastPeriod(String periodPrefix) {
		switch (periodPrefix) {
			// 返回上一年度的最后一期
			case P_YD_M_PREFIX:
			case P_M_01_PREFIX:
				return periodPrefix + "12";
			case P_YD_D_PREFIX:
				return periodPrefix + "1231";
			case P_M_Q1_PREFIX:
				return periodPrefix + "4";
			case P_M_HF1_PREFIX:
				return periodPrefix + "2";
			case P_Q_HF1_PREFIX:
				return periodPrefix + "2";
			case P_Q_Q1_PREFIX:
				return periodPrefix + "4";
			case P_HF_HF1_PREFIX:
				return periodPrefix + "2";
			default:
				throw new KDBizException("not support Period"+periodPrefix);
		}
	}

	/**
	 * Exact string match against the eight first periods; adjustment periods such as M_M13 are
	 * never first here.
	 */
	public static boolean isFirstPeriod(String periodNum) {

		return "M_M01".equals(periodNum)
						|| "M_Q1".equals(periodNum)
						|| "M_HF1".equals(periodNum)
						|| "Q_HF1".equals(periodNum)
						|| "Q_Q1".equals(periodNum)
						|| "HF_HF1".equals(periodNum)
						|| "YD_M01".equals(periodNum)
						|| "YD_D0101".equals(periodNum);
	}
	/**
	 * An M_M adjustment period counts as first when its relatednumber is M_M01. All other periods,
	 * and calls without a model, use the fixed list.
	 */
	public static boolean isFirstPeriod(String modelNum,String periodNum) {
		if(StringUtils.isNotEmpty(modelNum)&&!isStandardMonthPeriod(periodNum)&& periodNum.startsWith("M_M")){
			Optional<IDNumberTreeNode> period = getNodeByNumber(modelNum, periodNum);
			if(period.isPresent()){
				return "M_M01".equals(period.get().getProperty("relatednumber"));
			}
		}

		return isFirstPeriod(periodNum);
	}
	/**
	 * Splits at the first digit: "Q_Q3" gives {"Q_Q","3"} and "YD_D0315" gives {"YD_D","0315"}. If
	 * there is no digit, the split point is the last character ("M_M" gives {"M_","M"}), and an
	 * empty string gives two empty parts.
	 */
	public static String[] splitPeriod(String periodNum){
		char[] chars = periodNum.toCharArray();
		int from = 0;
		for (int i = 0; i < chars.length; i++) {
			from = i;
			if(Character.isDigit(chars[i])) {
				break;
			}
		}
		return new String[]{periodNum.substring(0, from), periodNum.substring(from)};
	}

	/**
	 * Same split, returning the digits as an int, so leading zeros are lost: "M_M01" gives 1. A
	 * digit-free or mixed suffix throws NumberFormatException.
	 */
	public static int splitPeriod2Int(String periodNum){
		char[] chars = periodNum.toCharArray();
		int from = 0;
		for (int i = 0; i < chars.length; i++) {
			from = i;
			if(Character.isDigit(chars[i])) {
				break;
			}
		}
		return Integer.parseInt(new String(Arrays.copyOfRange(chars, from, chars.length)));
	}
	/**
	 * Keeps the digit part as text, so leading zeros survive: "M_M01" gives "01".
	 */
	public static String splitPeriod2AllInt(String periodNum){
		char[] chars = periodNum.toCharArray();
		int from = 0;
		for (int i = 0; i < chars.length; i++) {
			from = i;
			if(Character.isDigit(chars[i])) {
				break;
			}
		}
		return new String(Arrays.copyOfRange(chars, from, chars.length));
	}

	/**
	 * 带前缀的期间转化
	 * @param intPeriod
	 * @param periodPrefix
	 * @return
	 */
	public static String combiePeriod(int intPeriod, String periodPrefix) {
		// Only M_M is padded to two digits: (4,"M_M") gives "M_M04" and (2,"Q_Q") gives "Q_Q2".
		// Every other prefix, YD_M included, is unpadded.
		switch (periodPrefix) {
			case P_M_01_PREFIX:
				return String.format("%s%s",periodPrefix,(intPeriod<10?"0"+intPeriod:""+intPeriod));
			default:
				return String.format("%s%d", periodPrefix, intPeriod);
		}
	}

	/**
	 * 生成期间的开始的结束日期
	 *
	 * <pre>
	 *     	传入如下Id能够能过查库得到周期、财年的number,然后根据周期定义里面的对应月和天来构造开始结束日期
	 * </pre>
	 * @param modelId 体系
	 * @param fyId 财年(FY2019)
	 * @param periodId 会计周期(M_M01)
	 * @return java.util.Date[]
	 */
	public static Date[] calcStartAndEndDate(long modelId,long fyId,long periodId) {
		// Resolves the fiscal-year number from its id and delegates; the period is then looked up
		// by id alone.
		DynamicObject fy = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", new QFilter[]{new QFilter("id", "=", fyId)});
		String yearNum = fy.getString("number");
		return calcStartAndEndDate(yearNum, periodId);
	}

	/**
	 * 生成期间的开始的结束日期
	 * 注意，如果2月里那天是29号，在闰年是可以取到的，但在非闰年取不到，这种情况下，则取2月份最后一天(也即是28)
	 * @param yearNum 财年(FY2019)
	 * @param periodId 会计周期
	 *
	 * @return Date[0] 开始日期  | Date[1]结束日期，前后都是包括的
	 */
	public static Date[] calcStartAndEndDate(String yearNum,long periodId) {
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{new QFilter("id", "=", periodId)});
		Date startDate = null;
		Date endDate = null;
		try {
			// substring(2) drops the "FY" prefix, so yearNum must look like FY followed by digits.
			int year = Integer.parseInt(yearNum.substring(2));
			int startMonth = period.getInt("effmonth");
			int endMonth = period.getInt("expmonth");
			int startDay = period.getInt("effday");
			int endDay = period.getInt("expday");

			startDate = calcDate(year, startMonth, startDay);
			endDate = calcDate(year, endMonth, endDay);
		}catch (Exception e) {
			startDate = null;
			endDate = null;
		}
		return new Date[]{startDate,endDate};
	}

	/**
	 * 生成期间的开始的结束日期
	 * 注意，如果2月里那天是29号，在闰年是可以取到的，但在非闰年取不到，这种情况下，则取2月份最后一天(也即是28)
	 * @param modelId 模型id
	 * @param yearNum 财年(FY2019)
	 * @param periodNum 会计周期
	 *
	 * @return Date[0] 开始日期  | Date[1]结束日期，前后都是包括的
	 */
	public static Date[] calcStartAndEndDate(long modelId,String yearNum,String periodNum) {
		// Looks up the period by model and number, which can give different rows than the id-based
		// overload when numbers repeat across models.
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number","=",periodNum)});
		Date startDate = null;
		Date endDate = null;
		try {
			int year = Integer.parseInt(yearNum.substring(2));
			int startMonth = period.getInt("effmonth");
			int endMonth = period.getInt("expmonth");
			int startDay = period.getInt("effday");
			int endDay = period.getInt("expday");

			startDate = calcDate(year, startMonth, startDay);
			endDate = calcDate(year, endMonth, endDay);
		}catch (Exception e) {
			startDate = null;
			endDate = null;
		}
		return new Date[]{startDate,endDate};
	}

	/**
	 * 计算指定年月日的日期
	 * <br><br>
	 * 注意，如果2月里那天是29号，在闰年是可以取到的，但在非闰年取不到，这种情况下，则取2月份最后一天(也即是28)
	 * @param year
	 * @param month
	 * @param day
	 *
	 * @return Date
	 */
	private static Date calcDate(int year, int month, int day) {
		// February 29 in a non-leap year is clamped to the 28th, because LocalDate.of would
		// otherwise throw. The result is midnight of that day in the system default zone.
		if (month == 2 && day == 29 && !isLeapYear(year)) {
			day = 28;
		}
		LocalDate localDate = LocalDate.of(year, month, day);
		ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
		Instant instant = zonedDateTime.toInstant();
		Date from = Date.from(instant);
		return from;
	}

	/**
	 * 生成期间的开始的结束精确到时分秒毫秒
	 * <br><br>
	 * 注意，如果2月里那天是29号，在闰年是可以取到的，但在非闰年取不到，这种情况下，则取2月份最后一天(也即是28)
	 * @param modelId 体系
	 * @param yearNum 财年(FY2019)
	 * @param periodId 会计周期
	 *
	 * @return Date[0] 开始日期  | Date[1]结束日期，前后都是包括的
	 */
	public static Date[] calcStartAndEndDateTime(long modelId,String yearNum,long periodId) {
		// The model and period rows are read before the try block, so failures there are not
		// turned into nulls.
		DynamicObject period = getPeriodFilter(periodId);
		DynamicObject model = getModelFilter(modelId);
		String beginyearofmonth = model.getString("beginyearofmonth");
		int year = Integer.parseInt(yearNum.substring(2));
		// Models whose year starts in the previous calendar year (beginyearofmonth equal to
		// FyEnum.PRE.index) shift the calendar year back by one before building the dates.
		if(FyEnum.PRE.index.equals(beginyearofmonth)) {
			year = year - 1;
		}
		Date startDate = null;
		Date endDate = null;
		try {
			int startMonth = period.getInt("effmonth");
			int endMonth = period.getInt("expmonth");
			int startDay = period.getInt("effday");
			int endDay = period.getInt("expday");

			// The start is the first instant of the start day and the end is near the end of the
			// end day, so both ends are inclusive.
			startDate = calcDateTime(year, startMonth, startDay, 0, 0, 0, 0);
			endDate = calcDateTime(year, endMonth, endDay, 23, 59, 59, 999);
		}catch (Exception e) {
			startDate = null;
			endDate = null;
		}
		return new Date[]{startDate,endDate};
	}


	/**
	 * 计算指定年月日及时分秒的日期
	 * <br><br>
	 * 注意，如果2月里那天是29号，在闰年是可以取到的，但在非闰年取不到，这种情况下，则取2月份最后一天(也即是28)
	 * @param year
	 * @param month
	 * @param day
	 *
	 * @return Date
	 */
	private static Date calcDateTime(int year, int month, int day,int hour,int minute,int second,int nano) {
		// Same February 29 clamp as calcDate; the seventh argument goes to LocalDateTime.of as
		// nano-of-second.
		if (month == 2 && day == 29 && !isLeapYear(year)) {
			day = 28;
		}
		LocalDateTime localDateTime = LocalDateTime.of(year, month, day,hour,minute,second,nano);
		ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
		Instant instant = zonedDateTime.toInstant();
		Date from = Date.from(instant);
		return from;
	}

	private static DynamicObject getModelFilter(Long modelId) {
		// Memoised per thread under the model id plus a fixed suffix, and only id and
		// beginyearofmonth are loaded.
		return ThreadCache.get(modelId + "PeriodUtils", () -> {
			return BusinessDataServiceHelper.loadSingleFromCache(modelId,"bcm_model", "id, beginyearofmonth");
		});
	}

	private static DynamicObject getPeriodFilter(Long periodId) {
		// Memoised per thread under the period id plus a fixed suffix, loading just the four month
		// and day fields.
		return ThreadCache.get(periodId + "PeriodUtils", () -> BusinessDataServiceHelper.loadSingleFromCache(periodId,"bcm_periodmembertree", "id, effmonth, effday, expmonth, expday"));
	}

	private static boolean isLeapYear(int year) {
		// Gregorian rule: years divisible by 4 are leap years, except century years unless they
		// are also divisible by 400.
		return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
	}

	/**
	 * 获取年以及期间的开始结束毫秒精度
	 * @param yearNum
	 * @param periodId
	 * @return
	 */
	public static Pair<Long,Long> getDateMilliScope(String yearNum,long periodId){
		Triple<Date, Date, Date> peiodStartEndAndYearStartDate = getPeiodStartEndAndYearStartDate(yearNum, periodId);
		// Discards the year-start element and returns the period's start and end as epoch
		// milliseconds.
		return Pair.of(peiodStartEndAndYearStartDate.getMiddle().getTime(), peiodStartEndAndYearStartDate.getRight().getTime());
	}
	/**
	 * 获取年以及期间的开始结束精度
	 * @param yearNum
	 * @param periodId
	 * @return {年初日期,期首日期,期末日期}
	 */
	public static Triple<Date, Date, Date> getPeiodStartEndAndYearStartDate(String yearNum, long periodId) {
		// Unlike the calcStartAndEndDate methods, yearNum here is parsed whole, so it must be
		// plain digits without the FY prefix.
		DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
				new QFilter[]{new QFilter("id", "=", periodId)});
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, hence effmonth - 1. The calendar is created from the
		// current time and set() leaves its milliseconds untouched, which is why setNanos(0) is
		// applied afterwards.
		calendar.set(Integer.parseInt(yearNum), periodDyn.getInt("effmonth") - 1, periodDyn.getInt("effday"), 0, 0, 0);
		Timestamp startDate = new Timestamp(calendar.getTimeInMillis());
		startDate.setNanos(0);
		int expday = periodDyn.getInt("expday");
		// 2月的处理
		// 闰年 2-29-0:0:0-2-29 23:59:59
		// 非闰年 2-28 0:0:0-2-28 23:59:59
		expday = (periodDyn.getInt("expmonth") == 2 && expday == 29 && !isLeapYear(Integer.parseInt(yearNum))) ? 28 : expday;
		// One Calendar instance is reused for all three values; each set() overwrites every field
		// that matters before the timestamp is taken.
		calendar.set(Integer.parseInt(yearNum), periodDyn.getInt("expmonth") - 1, expday, 23, 59, 59);
		Timestamp endDate = new Timestamp(calendar.getTimeInMillis());
		endDate.setNanos(999);
		// January 1 of the same year at midnight, which becomes the first element of the returned
		// triple.
		calendar.set(Integer.parseInt(yearNum), 0, 1, 0, 0, 0);
		Timestamp yearStartDate = new Timestamp(calendar.getTimeInMillis());
		yearStartDate.setNanos(0);
		return Triple.of(yearStartDate, startDate, endDate);
	}

	/**
	 * "LastPeriodX" matches in any letter case, while the type prefixes must match
	 * case-sensitively at the start.
	 */
	public static boolean hasSystemPrefix(String number){
		if("LastPeriodX".equalsIgnoreCase(number)){
			return true;
		}
		for(String prefix:array){
			if(number.startsWith(prefix)){
				return true;
			}
		}
		return false;
	}


	/**
	 * 获取周期最后一天
	 * @param modelId
	 * @param yearNum
	 * @param periodNum
	 * @return 周期最后一天
	 */
	public static Date getPeriodLastDate(Long modelId, String yearNum, String periodNum) {
		// Drops the "FY" prefix and builds midnight of the period's expiry day; getDate corrects
		// days past the month end.
		String year = yearNum.substring(2);
		QFilter modelQf = new QFilter("model", "=", modelId);
		QFilter periodQf = new QFilter("number", "=", periodNum);
		QFilter[] filters = new QFilter[] { modelQf, periodQf };
		DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "expmonth,expday", filters);
		String month = periodDyn.getString("expmonth");
		String day = periodDyn.getString("expday");
		return getDate(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
	}

	/**
	 * 获取周期最后一天
	 *
	 * @param yearNum
	 * @param periodId
	 * @return
	 */
	public static Date getPeriodLastDate(String yearNum, Long periodId) {
		// Cached per thread by "year|periodId". A year number without the FY prefix falls back to
		// the current calendar year from DateUtils.
		return ThreadCache.get(Joiner.on('|').join(yearNum,periodId),()->{
			String year = "";
			if(yearNum.startsWith(FY_PREFIX)) {
				year = yearNum.substring(2);
			} else {
				year = DateUtils.getCurrentData().get(Calendar.YEAR)+"";
			}

			DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
			String month = periodDyn.getString("expmonth");
			String day = periodDyn.getString("expday");
			return getDate(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
		});
	}

	public static Date getPeriodLastDate(Long yearId, Long periodId) {
	    // Cached in the common cache by year id and period id; it resolves the year number, then
	    // reuses the thread-cached overload.
	    return GlobalCacheServiceHelper.getOrLoadFromCommonCache("periodlastDate:"+yearId+"|"+periodId,()->{
			DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
			return getPeriodLastDate(yearDyn.getString("number"),periodId);
            });
	}
	
	/**
	 * Behaves like the boxed-Long overload; a primitive long argument selects this one.
	 */
	public static Date getPeriodLastDate(long modelid,String yearNum,String periodNum) {
		QFilter qf = new QFilter("number", "=", periodNum);
		QFilter modelQf = new QFilter("model", "=", modelid);
		DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree","expmonth,expday",new QFilter[]{qf, modelQf});
		String month = periodDyn.getString("expmonth");
		String day = periodDyn.getString("expday");
		return getDate(Integer.parseInt(yearNum.substring(2)), Integer.parseInt(month) - 1,Integer.parseInt(day));
		
	}
	
	/**
	 * month is zero-based as in Calendar. Because the calendar is lenient, a day past the month
	 * end rolls into the next month, and then one day is subtracted. For example, (non-leap year,
	 * 1, 29) first becomes March 1 and is corrected to February 28, and April 31 becomes April 30.
	 */
	public static Date getDate(int year,int month,int day) {
		Calendar cal=Calendar.getInstance(); 
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.get(Calendar.MONTH) > (month)) {//日期超出当月(例如非闰年的2月29号)时，日历类会自动顺延到下月，在此纠正为前一天
        	   cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return cal.getTime();
	}
	
	
	
	/**
	 * Returns the digits after "FY", or an empty string when the year number lacks that prefix.
	 */
	public static String getYear(long yearId) {
		String year = "";
		DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		String yearNum = yearDyn.getString("number");
		if(yearNum.startsWith(FY_PREFIX)) {
			year = yearNum.substring(2);
		}
		return  year;
	}
	
	/**
	 * 判断是否在相应的时间内
	 * @param inDate
	 * @param outDate
	 * @return
	 */
	public static boolean isInPeriod(Date[] inDate,Date[] outDate) {
		boolean isCan = false;
		// Anything other than two two-element arrays yields false.
		if(inDate == null || outDate == null || (inDate.length != 2 || outDate.length != 2)) {
			return isCan;
		}
		Date inBeginDate = inDate[0];
		Date inEndDate = inDate[1];
		Date outbeginDate = outDate[0];
		Date outEndDate = outDate[1];
		// True when the inner range lies within the outer range, with both boundaries inclusive.
		if(inBeginDate.compareTo(outbeginDate) >= 0 && outEndDate.compareTo(inEndDate) >= 0){
			isCan = true;
		}
		return isCan;
	}

	/**
	 * 通过偏移量获取财年
	 * @param modelId
	 * @param offset
	 * @return
	 */
	public static long getYearByOffset(long modelId, int offset) {
		// Uses today's calendar year plus offset (for example -1 gives the previous year) and
		// returns that FY member's id in the model, or 0 if it is absent.
		LocalDate date = LocalDate.now();
		int offsetYear = date.getYear() + offset;
		String yearFy =  "FY"+offsetYear;
		final DynamicObjectCollection coll = QueryServiceHelper.query("bcm_fymembertree", "id,number",
				new QFBuilder().add("number", "=", yearFy).add("model.id", "=", modelId).toArray(),
				"number desc", 1);
		if(coll.size() > 0){
			return  coll.get(0).getLong("id");
		}
		return 0L;

	}

	/**
	 * 通过偏移量获取年周期成员
	 * @param modelId
	 * @param scenario
	 * @param yearId
	 * @param periodId
	 * @param yearOffset
	 * @param periodOffset
	 * @return
	 */
	 public static Tuple<Long, Long> getPeriodByOffset(long modelId,ScenarioMemberEnum scenario, long yearId, long periodId, int yearOffset, int periodOffset) {
		// Chooses the period prefix from the report scenario; scenarios not listed are treated as
		// monthly.
		if(scenario == ScenarioMemberEnum.MRPT){//月度
			return getYearAndPeriodByOffset("M_M", modelId, yearId, periodId, yearOffset, periodOffset);
		} else if(scenario == ScenarioMemberEnum.QRPT){//季度
			return getYearAndPeriodByOffset("Q_Q", modelId, yearId, periodId, yearOffset, periodOffset);
		} else  if(scenario == ScenarioMemberEnum.SRPT){//半年度
			return getYearAndPeriodByOffset("HF_HF", modelId, yearId, periodId, yearOffset, periodOffset);
		} else  if(scenario == ScenarioMemberEnum.YDRPT){// 月日
			return getYearAndPeriodByOffset("YD_D", modelId, yearId, periodId, yearOffset, periodOffset);
		}else {//其余为月
			return getYearAndPeriodByOffset("M_M", modelId, yearId, periodId, yearOffset, periodOffset);
		}
	}


	/**
	 * 通过偏移量获取周期
	 * <pre>
	 *     根据前缀生成用于拼接自定义周期编码  没有前缀则读取当前日期月  比如45天前 然后返回yearId和periodId 如果是季度维度 则传参Q_Q
	 * </pre>
	 * @param prefix 周期前缀 不能为空
	 * @param modelId 模型id
	 * @param yearId 当前财年
	 * @param periodId 当前周期 可能为空 为空代表当前
	 * @param yearOffset 偏移量 正数相加 负数相减
	 * @param periodOffset
	 * @return
	 */
	public static Tuple<Long, Long> getYearAndPeriodByOffset(String prefix, Long modelId, Long yearId, Long periodId, int yearOffset, int periodOffset) {
		// When the period or year id has no member, today's month, day or year is used instead, so
		// an id of 0 means "now".
		final String modelNum = MemberReader.findModelNumberById(modelId);
		int month;
		int day = 0;
		final IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
		final IDNumberTreeNode yearNode = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId);
		if(IDNumberTreeNode.NotFoundTreeNode == periodNode){//当这种期间存储的是当前
			LocalDate date = LocalDate.now();
			month = date.getMonthValue();
			day = date.getDayOfMonth();
		}else{
			month = Integer.parseInt(periodNode.getProperty("effmonth").toString());
			day = Integer.parseInt(periodNode.getProperty("effday").toString());
		}

		int year;
		if(IDNumberTreeNode.NotFoundTreeNode == yearNode){//当这种期间存储的是当前
			year = LocalDate.now().getYear();
		}else{
			year = Integer.parseInt(yearNode.getNumber().split("FY")[1]);
		}
		int onePeriodMouthCount = 1;
		// Months are delegated to the member-based walk, which follows real predecessors including
		// adjustment periods instead of using index arithmetic.
		if("M_M".equals(prefix)){// 月
			String periodNumber = prefix.concat(String.format("%02d", month));
			if(periodOffset == 0 &&  IDNumberTreeNode.NotFoundTreeNode != periodNode){
				//说明偏移量为0（上月周期）不处理，当前点击传值周期
				periodNumber = periodNode.getNumber();
			}
			return getLastYearAndPeriodMouthByOffset(modelNum, "FY" + year, periodNumber, yearOffset, periodOffset);
		}else if("Q_Q".equals(prefix)){ // 季度
			onePeriodMouthCount = 3;
		}else if("HF_HF".equals(prefix)){ // 半年度
			onePeriodMouthCount = 6;
		}else if("YD_D".equals(prefix)){ // 年日
			// Year-day periods fold the offset into the day, then carry or borrow whole months
			// using SysMembConstant.dayofMonth. Afterwards the offset is zeroed so the index step
			// below only wraps the month. For example, day 10 with offset +5 gives day 15 in the
			// same month.
			day = day + periodOffset;
			if(day <= 0){
				while (day <= 0) {
					month--;
					day += SysMembConstant.dayofMonth.get(month);
				}
			}else{
				while (day > SysMembConstant.dayofMonth.get(month)) {
					day -= SysMembConstant.dayofMonth.get(month);
					if(periodOffset > 0){
						month++;
					}else{
						month--;
					}
				}
			}
			periodOffset = 0;
		}
		int oneYearPeriodCount=12 / onePeriodMouthCount;
		//例如当前月是1到3月 2季度是指的 当前周期 比如当前1月 2季度是4月到6月
		int newPeriodIndex = (month / onePeriodMouthCount) + periodOffset + (month % onePeriodMouthCount > 0 ? 1 : 0);//并替换掉偏移量
		//获取新的因年偏移而造成的年偏移量
		int newYearIndex = yearOffset + year;
		while (newPeriodIndex > oneYearPeriodCount) {
			newPeriodIndex -= oneYearPeriodCount;
			newYearIndex++;//年加一
		}
		// Wraps a non-positive index into the previous year; continuing the example, 0 becomes 4
		// with the year reduced by one, giving Q_Q4 of the prior year.
		while (newPeriodIndex <= 0) {
			newPeriodIndex += oneYearPeriodCount;
			//用于负数偏移
			newYearIndex--;//年减一
		}

		//获得我们新计算后的偏移的年度,新的周期
		String newYearStr = "FY" + newYearIndex;
		// Year-day numbers are MMDD with both parts zero-padded; other prefixes get the plain
		// index, as in Q_Q4.
		String newPeriodStr = prefix.concat(String.format("YD_D".equals(prefix) ? "%02d" : "%d", newPeriodIndex));
		if("YD_D".equals(prefix)){
			newPeriodStr = newPeriodStr.concat(String.format("%02d", day));
		}
 		final IDNumberTreeNode newPeriodNode = MemberReader.findPeriodMemberByNum(modelNum, newPeriodStr);
		final IDNumberTreeNode newYearNode = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId), newYearStr);
		// With zero period offset and a nonzero periodId, the original period id is kept, except for year-day periods.
		return new Tuple<>(newYearNode.getId(),periodOffset == 0 && periodId != 0 && !"YD_D".equals(prefix) ? periodId : newPeriodNode.getId());
	}

	/**
	 * 获取按偏移量后的财年和月
	 * @param modelNum
	 * @param yearNum
	 * @param periodNum
	 * @param yearOffset
	 * @param periodOffset
	 * @return
	 */
	private static Tuple<Long, Long> getLastYearAndPeriodMouthByOffset(String modelNum, String yearNum, String periodNum, int yearOffset, int periodOffset) {

		// Each loop runs only while its offset is negative. Any step that finds no earlier year or
		// period ends the walk with ids (0, 0).
		while(yearOffset < 0){
			Optional<String> yearOp = getLastYear(modelNum, yearNum);
			if(!yearOp.isPresent()){
				return new Tuple<>(0L, 0L);
			}
			yearNum = yearOp.get();
			yearOffset++;
		}
		while(periodOffset < 0){
			Optional<String> periodOp = getLastPeriod(modelNum, yearNum, periodNum, true);
			if(!periodOp.isPresent()){
				return new Tuple<>(0L, 0L);
			}
			// The first-period check uses the period before it is replaced, because stepping back
			// from a first period moves into the previous year. If no earlier year exists, the
			// year is left unchanged.
			if(isFirstPeriod(modelNum, periodNum)){
				Optional<String> yearOp = getLastYear(modelNum, yearNum);
				if(yearOp.isPresent()){
					yearNum = yearOp.get();
				}
			}
			periodNum = periodOp.get();
			periodOffset++;
		}

		final IDNumberTreeNode newPeriodNode = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
		final IDNumberTreeNode newYearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);
		return new Tuple<>(newYearNode.getId(), newPeriodNode.getId());

	}

	/**
	 * 获取大于指定周期的月度周期包含调整期间
	 * @param cube
	 * @param period
	 * @return
	 */
	public static List<String> getAfterPeriod(String cube, String period){
		// Only month periods are handled, and other types give an empty list. Zero-padding makes
		// string order match month order, so M_M10 yields M_M11, M_M12 and any higher adjustment
		// numbers present in the member list.
		if(!period.startsWith(P_M_01_PREFIX)){
			return new ArrayList<>();
		}
		List<String> M_M = new ArrayList<>();
		MemberReader.getAllNodeByDimNum(DimTypesEnum.PERIOD.getNumber(), cube).forEach(p -> {
			if(p.getNumber().startsWith(P_M_01_PREFIX) && period.compareTo(p.getNumber()) < 0) {
				M_M.add(p.getNumber());
			}
		});
		return M_M;
	}

	public static Optional<String> getLastPeriod(String modelNum, String yearNum, String periodNum, boolean isIncludeAdjPeriod){
		// Cached in the common cache under model, year, period and flag. The adjustment-aware walk
		// below applies only to month periods when a year is given and adjustments are included;
		// every other case uses the year-independent lookup.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(modelNum+"|"+yearNum+"|"+periodNum+"|"+isIncludeAdjPeriod,()->{
			//如果不包含调整期，直接走通用逻辑
			if(!periodNum.startsWith(P_M_01_PREFIX) || StringUtils.isEmpty(yearNum) || !isIncludeAdjPeriod){
				return PeriodUtils.getLastPeriod(modelNum, periodNum, isIncludeAdjPeriod);
			}
			if(StringUtils.isEmpty(modelNum) || StringUtils.isEmpty(periodNum)) {
				return Optional.empty();
			}

			//找到当前周期
			Optional<IDNumberTreeNode> currentPeriod = getNodeByNumber(modelNum, periodNum);
			if(!currentPeriod.isPresent())
				return Optional.empty();

			IDNumberTreeNode currentNode=currentPeriod.get();
			//如果是调整期，则用调整的关联周期(例如M_M13关联M_M02，则M_M13上一个周期就是M_M02的上一个一样)
			if((boolean)currentNode.getProperty("isadjust"))
				currentNode=getNodeByNumber(modelNum,(String)currentNode.getProperty("relatednumber")).get();

			/*
				1、先找到当前周期的上一个周期，如果上一个周期是标准周期，就直接返回结果，如果是调整期，就需要再做判断
				2、上一个周期在财年范围内则直接返回，否则在财年范围内的调整期中查找
				3、都找不到时，返回上一个标准月
			 */
			String lastNum = (String) currentNode.getProperty("lastperiod");
			//例如M_M02为1月，那么1月就没有上一个周期
			if("M_M00".equals(lastNum)) {return Optional.empty();}
			//不在标准周期内的说明是调整期
			if(isStandardMonthPeriod(lastNum))
				return Optional.ofNullable(lastNum);
			//内存中找到上一个期间
			Optional<IDNumberTreeNode> lastPeriod = getNodeByNumber(modelNum, lastNum);

			//判断当前是不是一月，如果是1月，当年没有上一个周期
			String newYearNum = "M_M01".equals(currentNode.getNumber()) ?
					getLastYear(modelNum, yearNum).orElse(null) : yearNum;
			if(StringUtils.isEmpty(newYearNum))
				return Optional.empty();

			// The candidates are the standard month before the current one plus every adjustment
			// related to it, sorted by descending dSeq.
			String lastStandardMonth = getLastStandardMonth(currentNode.getNumber());
			List<IDNumberTreeNode> lastPeriods = getAdjustByRelatedNum(modelNum, lastStandardMonth);
			if(lastPeriod.isPresent()){
				IDNumberTreeNode lastNode=lastPeriod.get();
				//如果上一个周期范围内，有当前财年，则直接返回，否则就取本年范围内最大的调整期
				String useYear = (String) lastNode.getProperty("useyear");
				// useyear is tested with String.contains, so the year counts as valid whenever its
				// number appears anywhere in that text.
				if(StringUtils.isNotEmpty(useYear) && useYear.contains(newYearNum)){
					return Optional.ofNullable(lastNode.getNumber());
				}
				String tmpPeriod = null;
				// A matching candidate ordered before the original predecessor wins immediately.
				// Otherwise the last match seen at or after it is kept; since the list is
				// descending, that is the one with the lowest dSeq.
				for(IDNumberTreeNode period:lastPeriods){
					useYear = (String) period.getProperty("useyear");
					if(StringUtils.isEmpty(useYear)) {
						continue;
					}
					if(period.getdSeq()<lastNode.getdSeq() && useYear.contains(newYearNum)){
						return Optional.ofNullable(period.getNumber());
					}
					if(period.getdSeq() >= lastNode.getdSeq() && useYear.contains(newYearNum)){
						tmpPeriod = period.getNumber();
					}
				}
				if(tmpPeriod != null) {
					return Optional.ofNullable(tmpPeriod);
				}
				return Optional.ofNullable(lastStandardMonth);
			}
			// With no node for the lastperiod number, the first candidate in descending dSeq order
			// that is either a standard month or valid in the year is returned.
			for(IDNumberTreeNode period:lastPeriods){
				String useYear = (String) period.getProperty("useyear");
				if(!isStandardMonthPeriod(period.getNumber()) &&
						(!StringUtils.isNotEmpty(useYear) || !useYear.contains(newYearNum)))
					continue;
				return Optional.ofNullable(period.getNumber());
			}
			return Optional.empty();
		});
	}

	public static Optional<IDNumberTreeNode> getNodeByNumber(String modelNum, String periodNum){
		// Linear scan over every period node of the model, returning the first exact number match.
		return MemberReader.getAllNodeByDimNum(DimTypesEnum.PERIOD.getNumber(), modelNum).stream()
				.filter(p -> p.getNumber().equals(periodNum)).findFirst();
	}
	public static List<IDNumberTreeNode> getAdjustByRelatedNum(String modelNum, String relatedNum){
		// The result includes the standard period itself as well as every node whose relatednumber
		// points to it, with the highest dSeq first.
		List<IDNumberTreeNode> periods = MemberReader.getAllNodeByDimNum(DimTypesEnum.PERIOD.getNumber(), modelNum)
				.stream().filter(p -> relatedNum.equals(p.getProperty("relatednumber")) || relatedNum.equals(p.getNumber()))
				.collect(Collectors.toList());
		periods.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq).reversed());
		return periods;
	}
	public static boolean isStandardMonthPeriod(String number){
		// Only M_M01 through M_M12 count; adjustment months such as M_M13 return false.
		return STANDARD_MONTH_PERIOD.contains(number);
	}
	/**
	 * M_M01 wraps to M_M12 of the prior year and M_M05 gives M_M04. Adjustment or unknown numbers
	 * give null.
	 */
	public static String getLastStandardMonth(String periodNum){
		if("M_M01".equals(periodNum))
			return "M_M12";
		if("M_M00".equals(periodNum))
			return null;
		int index = STANDARD_MONTH_PERIOD.indexOf(periodNum);
		if(index > 0) return STANDARD_MONTH_PERIOD.get(index-1);
		return null;
	}

}
