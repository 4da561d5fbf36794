/*
 * Works out the data type of a report cell, or of a map from dimension numbers to member numbers,
 * by checking dimensions in a fixed order and taking the first one whose type is not DEFAULT.
 * Preset dimensions from DataTypeEnum are checked first. The model's user-defined dimensions,
 * those whose member entity is bcm_userdefinedmembertree, are tried only when every preset
 * dimension gives DEFAULT. Each dimension is looked up through a DataTypeAcctCacheInfo kept in a
 * map keyed by dimension number; the entry is created on first use, and the map is seeded from,
 * and saved back to, the page cache or the thread cache. Cells outside the multidimensional data
 * domain are resolved through the extended-area header, or fall back to TXT.
 */
package kd.fi.bcm.formplugin.util;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

public class CellDataTypeUtil {

	/**
	 * Key of the dimension-to-DataTypeAcctCacheInfo map. The page cache stores it as a
	 * byte-serialized string, while the thread cache stores the map object itself.
	 */
	private static final String dimDataTypeCache = "dimCacheInfo";// 页面缓存key

	/**
	 * Combined with the model id, for example model 100 gives "userdefineddim100". getUserDefined
	 * and getUserDefinedThreadCache use the same thread-cache key, so on one thread whichever runs
	 * first fills the list the others return.
	 */
	public static final String USER_DEFINED_DIM = "userdefineddim";// ThreadCache里已定义个性化维度

	/**
	 * Same text as the literal key used inside getSpreadModelAllFilterDimNumbers.
	 */
	public static final String ALL_FILTER_DIM_MEMBER = "getSpreadModelAllFilterDimNumbers";

	// 获取个性化维度
	public static List<String> getUserDefined(long modelId, IPageCache pageCache) {

		// The lambda is the loader for the thread-cache key. Inside it, the page cache JSON is
		// tried first and the database is queried last.
		return ThreadCache.get(USER_DEFINED_DIM + modelId, () -> {
			List<String> userDefined = null;

			boolean realodFromDb = false;

			String jsonStr = pageCache.get(USER_DEFINED_DIM + modelId);

			try {
				// A missing or empty JSON string and a JSON parse failure both lead to the
				// database reload.
				if (StringUtils.isNotEmpty(jsonStr)) {
					userDefined = SerializationUtils.fromJsonStringToList(jsonStr, String.class);
				} else
					realodFromDb = true;
			} catch (Exception ex) {
				realodFromDb = true;
			}

			if (realodFromDb) {
				userDefined = new ArrayList<String>(10);

				QFilter qFilter = new QFilter("model", "=", modelId);

				// Dimensions of the model are ordered by dseq, so the list keeps that order, and
				// dimensions are later checked in that order.
				Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
						new QFilter[] { qFilter }, "dseq").values();

				for (DynamicObject dot : col) {
					if (CellDataTypeUtil.isUserDefinedDim(dot.getString("number"))) {
						userDefined.add(dot.getString("number"));
					}
				}

				// Stores the list as JSON so later requests for the same page can skip the query.
				pageCache.put(USER_DEFINED_DIM + modelId, SerializationUtils.toJsonString(userDefined));
			}

			return userDefined;
		});

	}

	public static List<String> getUserDefinedThreadCache(long modelId) {

		return ThreadCache.get(USER_DEFINED_DIM + modelId, () -> {
			List<String> userDefined = null;

			boolean realodFromDb = false;

			// Looks up the same key this loader is filling, and takes the stored object as the
			// list when one is present.
			Object jsonStr = ThreadCache.get(USER_DEFINED_DIM + modelId);

			try {
				if (jsonStr != null) {
					// If the stored value is not a List, the cast throws and the catch turns that
					// into a database reload.
					userDefined = (List<String>) jsonStr;
				} else
					realodFromDb = true;
			} catch (Exception ex) {
				realodFromDb = true;
			}

			if (realodFromDb) {
				userDefined = new ArrayList<String>(10);

				QFilter qFilter = new QFilter("model", "=", modelId);

				Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
						new QFilter[] { qFilter }, "dseq").values();

				for (DynamicObject dot : col) {
					if (CellDataTypeUtil.isUserDefinedDim(dot.getString("number"))) {
						userDefined.add(dot.getString("number"));
					}
				}

				// Unlike the page-cache variant, this stores the list object itself rather than
				// JSON.
				ThreadCache.put(USER_DEFINED_DIM + modelId, userDefined);
			}

			return userDefined;
		});

	}

	public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache,
			SpreadManager spreadManager) {
		// A null cachemap makes getDataTypeEnum seed its map from the page cache and save it back
		// there.
		return getCellDataType(modelId, cell, pageCache, spreadManager, null);
	}

	public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache,
			SpreadManager spreadManager, HashMap<String, DataTypeAcctCacheInfo> cachemap) {
		// isDetail false means an ENUMTP result is returned without the second, drill-through
		// lookup.
		return getCellDataType(modelId, cell, pageCache, spreadManager, cachemap, false);
	}

	/**
	 *
	 * @param modelId
	 * @param cell
	 * @param pageCache
	 * @param spreadManager
	 * @param cachemap
	 * @param isDetail
	 *            是否穿透：一般是true。（目前只有取非枚举时，需要指定是否活动详情，来判断取了非枚举还是原枚举值）
	 * @return
	 */
	public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache,
			SpreadManager spreadManager, HashMap<String, DataTypeAcctCacheInfo> cachemap, boolean isDetail) {
		DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;// 取定义类型

		if (cell.isMdDataDomain()) {

			// Page and viewpoint members serve as the fallback when the cell's own user object
			// lacks a dimension.
			Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);

			// 先看预置维度
			DataTypeEnum returnDataType = getDataTypeEnum(modelId, getPreSetDimensions(modelId), cell, pageCache,
					allFilterDimNumbers, cachemap, isDetail);

			// Identity comparison is enough because enum constants are singletons.
			if (returnDataType != defaultDataType)
				return returnDataType;

			// 再记录个性化维度
			List<String> userDefined = getUserDefined(modelId, pageCache);

			return getDataTypeEnum(modelId, userDefined, cell, pageCache, allFilterDimNumbers, cachemap, isDetail);

		} else {

			// For a cell that is not multidimensional, its column in the extended area's header
			// yields an extension member number, which is typed under the dimension "Extends".
			PositionInfo ps = spreadManager.getInAreaPositionByRow(cell.getRow(), cell.getCol());
			if (ps != null && ps.getExtendInfo() != null) {
				Map<Integer, String> index2DimNums = spreadManager.getExtHeadInfo(ps);
				String extNum = index2DimNums.get(cell.getCol());
				DataTypeEnum dataTypeEnum = getDimensionDataType(modelId, "Extends", extNum, cachemap);
				return dataTypeEnum;
			}
		}

		// Reached only for non-multidimensional cells that are not inside an area with extend
		// info.
		return DataTypeEnum.TXT;
	}

	/**
	 * @param modelId
	 * @param cell
	 * @param spreadManager
	 * @param cachemap
	 * @return
	 */
	public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Cell cell, SpreadManager spreadManager,
			HashMap<String, DataTypeAcctCacheInfo> cachemap) {
		DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;// 取定义类型

		if (cell.isMdDataDomain()) {

			// Same order as getCellDataType, but all caching goes through ThreadCache and no page
			// cache is needed.
			Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);

			// 先看预置维度
			DataTypeEnum returnDataType = getDataTypeEnumThreadCache(modelId, getPreSetDimensions(modelId), cell,
					allFilterDimNumbers, cachemap);

			if (returnDataType != defaultDataType)
				return returnDataType;

			// 再记录个性化维度
			List<String> userDefined = getUserDefinedThreadCache(modelId);

			return getDataTypeEnumThreadCache(modelId, userDefined, cell, allFilterDimNumbers, cachemap);

		} else {

			PositionInfo ps = spreadManager.getInAreaPositionByRow(cell.getRow(), cell.getCol());
			// As in the page-cache variant, the cell must lie in an area that carries extend info
			// before the extended header is read.
			if (ps != null && ps.getExtendInfo() != null) {
				Map<Integer, String> index2DimNums = spreadManager.getExtHeadInfo(ps);
				String extNum = index2DimNums.get(cell.getCol());
				DataTypeEnum dataTypeEnum = getDimensionDataType(modelId, "Extends", extNum, cachemap);
				return dataTypeEnum;
			}
		}

		return DataTypeEnum.TXT;
	}

	/**
	 * 预置的需要关注的维度
	 *
	 * @param modelId
	 * @return
	 */
	public static List<String> getPreSetDimensions(long modelId) {
		return DataTypeEnum.getDataTypePerSetDims(modelId);
	}

	/**
	 * @param modelId
	 * @param dim2Members
	 * @param cachemap
	 * @return
	 */
	public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Map<String, String> dim2Members,
			HashMap<String, DataTypeAcctCacheInfo> cachemap) {

		// 默认类型
		DataTypeEnum defaultType = DataTypeEnum.DEFAULT;

		// If the caller passes null or an empty map, the thread-cache map is used instead, and the
		// caller's empty map is left unfilled.
		boolean isCache = false; // 是否被动缓存
		if (cachemap == null || cachemap.size() == 0) {
			isCache = true;
			cachemap = getDataTypeThreadCache();
		}

		List<String> dimNumbers = new ArrayList<>();
		dimNumbers.addAll(getPreSetDimensions(modelId)); // 预制维度放前面
		// Missing user-defined dimensions are loaded once per thread and model.
		dimNumbers.addAll(getUserDefinedThreadCache(modelId)); // 个性化维度放后面，判断顺序优先级
		// 循环判断: 时间和试算表的维度应当是 预设的维度(前置维度)排在前面，非预设维度(指标、试算表样式、时间(指标:非预设维度))先找
		Entry<String, String>[] resultMap = new Entry[dimNumbers.size()];
		int index = 0;
		for (String dimNumber : dimNumbers) {
			// A dimension absent from dim2Members gets a null member here, with no exception,
			// unlike getCurrencyMemberName.
			resultMap[index++] = new SimpleEntry(dimNumber, dim2Members.get(dimNumber));
		}
		DataTypeEnum dataTypeEnum = null;
		for (int i = 0; i < resultMap.length; i++) {
			String dim = resultMap[i].getKey();
			String memberNumber = resultMap[i].getValue();
			dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			if (dataTypeEnum == DataTypeEnum.ENUMTP) {
				// For an enum result, the member number with "_item" appended is looked up in the
				// same dimension's cache info; for example, member M1 is looked up as "M1_item".
				// The entry exists because getDimensionDataType has just put it.
				dataTypeEnum = cachemap.get(dim).getMemberDataTypeEnum(dim, memberNumber + "_item");
			}
			if (dataTypeEnum != defaultType) {
				return dataTypeEnum;
			}
		}

		// Reached only when every dimension gave DEFAULT. An early return does not call
		// cacheDataTypeInfo2Thread.
		if (isCache)
			cacheDataTypeInfo2Thread(cachemap);

		return defaultType;
	}

	/**
	 * 数据模型立场获取格式
	 *
	 * @param modelId
	 * @param cell
	 * @param pageCache
	 * @param allFilterDimNumbers
	 * @param cachemap
	 * @return
	 */
	public static EnumAndMembModel getCellDataType4EnumStyle(long modelId, Cell cell, IPageCache pageCache,
			Map<String, String> allFilterDimNumbers, HashMap<String, DataTypeAcctCacheInfo> cachemap) {
		DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;// 取定义类型

		if (cell.isMdDataDomain()) {
			// 先看预置维度
			EnumAndMembModel returnDataType = getDataTypeEnum4Enumvalue(modelId, getPreSetDimensions(modelId), cell,
					pageCache, allFilterDimNumbers, cachemap);

			// Compares index strings rather than enum identity, because the result is wrapped in
			// EnumAndMembModel.
			if (!returnDataType.getDataTypeEnum().index.equals(defaultDataType.index))
				return returnDataType;

			// 再记录个性化维度
			List<String> userDefined = getUserDefined(modelId, pageCache);

			return getDataTypeEnum4Enumvalue(modelId, userDefined, cell, pageCache, allFilterDimNumbers, cachemap);

		}

		// Non-multidimensional cells get a model holding only DEFAULT, with no dimension or
		// member.
		return new EnumAndMembModel(defaultDataType);
	}

	public static EnumAndMembModel getCellDataType4EnumStyle(long modelId, Cell cell, IPageCache pageCache,
			SpreadManager spreadManager, HashMap<String, DataTypeAcctCacheInfo> cachemap) {

		Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);

		return getCellDataType4EnumStyle(modelId, cell, pageCache, allFilterDimNumbers, cachemap);
	}

	/**
	 * 只有本身为枚举值时才会取本身值 ，且：无论需不需要枚举，只看跟调套枚举值跟枚举维度 其他为文本时，都会显示为 非枚举文本
	 *
	 * @param modelId
	 * @param dims
	 * @param cell
	 * @param pageCache
	 * @param allFilterDimNumbers
	 * @param cachemap
	 * @param isDetail
	 * @return
	 */
	private static DataTypeEnum getDataTypeEnum(long modelId, List<String> dims, Cell cell, IPageCache pageCache,
			Map<String, String> allFilterDimNumbers, HashMap<String, DataTypeAcctCacheInfo> cachemap, boolean isDetail) {

		// 默认类型
		DataTypeEnum defaultType = DataTypeEnum.DEFAULT;

		boolean isCache = false; // 是否被动缓存
		// When the caller passes an empty non-null map, it is filled in place, so the caller sees
		// the entries loaded from the page cache.
		if (cachemap == null || cachemap.size() == 0) {
			isCache = true;
			if (cachemap == null) {
				cachemap = new HashMap<>(16);
			}
			cachemap.putAll(getDataTypeCache(pageCache));
		}
		// Pairs each dimension with its member in the order of dims; this throws if a member
		// cannot be found.
		Entry<String, String>[] currencyMap = getCurrencyMemberName(cell, dims, allFilterDimNumbers);
		DataTypeEnum dataTypeEnum = null;
		// 循环判断: 时间和试算表的维度应当是 预设的维度(前置维度)排在前面，非预设维度(指标、试算表样式、时间(指标:非预设维度))先找
		for (int i = 0; i < currencyMap.length; i++) {
			String dim = currencyMap[i].getKey();
			String memberNumber = currencyMap[i].getValue();
			dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			if (dataTypeEnum != defaultType) {
				// With drill-through, an enum type is fetched again with isDetail true, so
				// DataTypeAcctCacheInfo decides between the enum value and the non-enum type.
				if (isDetail && DataTypeEnum.ENUMTP == dataTypeEnum) {//枚举类型且是穿透
					dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap, true);
				}
				return dataTypeEnum;
			}
		}// 持久缓存
		// Saved only when no dimension decided the type; returning early skips the page cache
		// write.
		if (isCache)
			cacheDataTypeInfo(pageCache, cachemap);

		return defaultType;
	}

	/**
	 * 枚举类型时总是按穿透取类型
	 *
	 * @param modelId
	 * @param dims
	 * @param cell
	 * @param allFilterDimNumbers
	 * @param cachemap
	 * @return
	 */
	private static DataTypeEnum getDataTypeEnumThreadCache(long modelId, List<String> dims, Cell cell,
			Map<String, String> allFilterDimNumbers, HashMap<String, DataTypeAcctCacheInfo> cachemap) {

		// 默认类型
		DataTypeEnum defaultType = DataTypeEnum.DEFAULT;

		boolean isCache = false; // 是否被动缓存
		if (cachemap == null || cachemap.size() == 0) {
			// The thread-cache map replaces a null or empty argument.
			isCache = true;
			cachemap = getDataTypeThreadCache();
		}
		Entry<String, String>[] currencyMap = getCurrencyMemberName(cell, dims, allFilterDimNumbers);
		DataTypeEnum dataTypeEnum = null;
		// 循环判断: 时间和试算表的维度应当是 预设的维度(前置维度)排在前面，非预设维度(指标、试算表样式、时间(指标:非预设维度))先找
		for (int i = 0; i < currencyMap.length; i++) {
			String dim = currencyMap[i].getKey();
			String memberNumber = currencyMap[i].getValue();
			dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			if (dataTypeEnum != defaultType) {
				// Enum types are always re-read with isDetail true here, whatever the caller
				// wants.
				if (DataTypeEnum.ENUMTP == dataTypeEnum) {//枚举类型
					dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap, true);
				}
				return dataTypeEnum;
			}
		} // 持久缓存
		if (isCache)
			cacheDataTypeInfo2Thread(cachemap);

		return defaultType;
	}

	// 缓存到PageCache
	public static void cacheDataTypeInfo(IPageCache pageCache, HashMap<String, DataTypeAcctCacheInfo> cachemap) {
		// The map is byte-serialized into a string, which getDataTypeCache later turns back with
		// deSerializedBytes.
		pageCache.put(dimDataTypeCache, ObjectSerialUtil.toByteSerialized(cachemap));
	}

	// 缓存到ThreadCache
	public static void cacheDataTypeInfo2Thread(HashMap<String, DataTypeAcctCacheInfo> cachemap) {
		ThreadCache.put(dimDataTypeCache, cachemap);
	}

	public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeCache(IPageCache pageCache) {
		// Keyed by page id plus "dt", so one thread deserializes each page's map once. Callers
		// copy it with putAll rather than changing it directly.
		return ThreadCache.get(pageCache.getPageId() + "dt", () -> {
			String dimCacheInfo = pageCache.get(dimDataTypeCache);
			HashMap<String, DataTypeAcctCacheInfo> cachemap = new HashMap<>(16);
			if (dimCacheInfo != null) {
				cachemap = (HashMap<String, DataTypeAcctCacheInfo>) ObjectSerialUtil.deSerializedBytes(dimCacheInfo);
			}
			return cachemap;
		});
	}

	public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache() {
		Object dimCacheInfo = ThreadCache.get(dimDataTypeCache);
		HashMap<String, DataTypeAcctCacheInfo> cachemap = new HashMap<>(16);
		if (dimCacheInfo != null) {
			// The stored object is returned as is, so callers that add entries change the thread's
			// cached map.
			return (HashMap<String, DataTypeAcctCacheInfo>) dimCacheInfo;
		}
		return cachemap;
	}

	private static EnumAndMembModel getDataTypeEnum4Enumvalue(long modelId, List<String> dims, Cell cell,
			IPageCache pageCache, Map<String, String> allFilterDimNumbers,
			HashMap<String, DataTypeAcctCacheInfo> cachemap) {

		// 默认类型
		DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
		// Nothing seeds the map here, so cachemap must be non-null; getDimensionDataType calls get
		// on it directly.
		Entry<String, String>[] currencyMap = getCurrencyMemberName(cell, dims, allFilterDimNumbers);
		DataTypeEnum dataTypeEnum = null;
		// 循环判断: 时间和试算表的维度应当是 预设的维度(前置维度)排在前面，非预设维度(指标、试算表样式、时间(指标:非预设维度))先找
		for (int i = 0; i < currencyMap.length; i++) {
			String dim = currencyMap[i].getKey();
			String memberNumber = currencyMap[i].getValue();
			dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			if (dataTypeEnum != defaultType) {
				// Carries the dimension and member that decided the type, so callers can read the
				// enum values.
				return new EnumAndMembModel(dim, memberNumber, dataTypeEnum);
			}
		}

		return new EnumAndMembModel(defaultType);
	}

	/**
	 * 针对每个格式配置的维度，获取单元格包含的维度及对应的成员
	 * 
	 * @param cell
	 * @param dimNumbers
	 *            需要处理的维度
	 * @param allFilterDimNumbers
	 *            单元格所在视图的视点维度/页面维度值
	 * @return
	 */
	private static Entry<String, String>[] getCurrencyMemberName(Cell cell, Collection<String> dimNumbers,
			Map<String, String> allFilterDimNumbers) {

		// Members come first from the cell's user object, then from the filter map. For example,
		// with dims [A,B], a cell holding A=a1 and a filter holding B=b1 gives [(A,a1),(B,b1)]. If
		// B is found in neither, a KDBizException names B.
		Map<String, String> checkDimNumbers = cell.getMemberFromUserObjectDimNumbers();
		Entry<String, String>[] resultMap = new Entry[dimNumbers.size()];
		int i = 0;
		for (String dimNumber : dimNumbers) {
			String number = checkDimNumbers.get(dimNumber);
			if (number == null) { // 维度值未从CellUserObject中获取到
				number = allFilterDimNumbers.get(dimNumber);
				if (number == null) { // 维度值未从单元格所在视图的视点维度/页面维度中获取到
					throw new KDBizException(String
							.format(ResManager.loadKDString("获取单元格内某一维度对应的维度成员失败:%s", "CellDataTypeUtil_1", "fi-bcm-business", new Object[0]), dimNumber));
				}
			}
			resultMap[i++] = new SimpleEntry(dimNumber, number);
		}

		return resultMap;
	}

	// 获取Spread模型上的页面维度、视点维度
	public static Map<String, String> getSpreadModelAllFilterDimNumbers(SpreadManager spreadModel) {
		// Cached under one fixed key, so on a thread the first map built is returned for every
		// later spreadModel argument.
		return ThreadCache.get("getSpreadModelAllFilterDimNumbers", () -> {
			Map<String, String> resultMap = new HashMap<>(16);
			// A null manager or filter yields an empty map, and then any dimension missing from
			// the cell makes getCurrencyMemberName throw.
			if (spreadModel != null && spreadModel.getFilter() != null) {
				List<IDimMember> listMemmber;
				if (spreadModel.getFilter().getPageDomain() != null
						&& (listMemmber = spreadModel.getFilter().getPageDomain().getAllMembers()) != null) {
					for (IDimMember member : listMemmber) {
						resultMap.put(member.getDimension().getNumber(), member.getNumber());
					}

				}
				// Viewpoint members are added after page members, so a dimension present in both
				// ends up with the viewpoint member.
				if (spreadModel.getFilter().getViewPointDomain() != null
						&& (listMemmber = spreadModel.getFilter().getViewPointDomain().getAllMembers()) != null) {
					for (IDimMember member : listMemmber) {
						resultMap.put(member.getDimension().getNumber(), member.getNumber());
					}

				}
			}
			return resultMap;
		});
	}

	public static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber,
			HashMap<String, DataTypeAcctCacheInfo> cachemap, boolean isDetail) {

		// The cache info for a dimension is created once, with the member entity number resolved
		// from the dimension number, and reused for every later member of that dimension.
		if (cachemap.get(dimNumber) == null) {
			// 维度
			DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId, // 数据模型
					ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNumber), // 实体编码
					dimNumber); // 维度编码
			cachemap.put(dimNumber, acctCacheInfo);
		}

		return cachemap.get(dimNumber).getMemberDataTypeEnum(dimNumber, memberNumber, isDetail);
	}

	public static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber,
			HashMap<String, DataTypeAcctCacheInfo> cachemap) {
		// Plain lookup without drill-through.
		return getDimensionDataType(modelId, dimNumber, memberNumber, cachemap, false);
	}

	/**
	 * 单元格取定义
	 * 
	 * @param modelId
	 * @param pageCache
	 * @param dimMap
	 * @param cachemap
	 * @return
	 */
	public static DataTypeEnum getCellDataType(Long modelId, IPageCache pageCache, Map<String, String> dimMap,
			Map<String, DataTypeAcctCacheInfo> cachemap) {

		// 先看预置维度
		DataTypeEnum returnDataType = getDataTypeEnum(modelId, getPreSetDimensions(modelId), pageCache, dimMap,
				cachemap);

		if (returnDataType != DataTypeEnum.DEFAULT)
			return returnDataType;

		// 再记录个性化维度

		List<String> userDefined = getUserDefined(modelId, pageCache);

		return getDataTypeEnum(modelId, userDefined, pageCache, dimMap, cachemap);

	}

	/**
	 * @param modelId
	 * @param dims
	 * @param pageCache
	 * @param dimMap
	 * @param cachemap
	 * @return
	 */
	private static DataTypeEnum getDataTypeEnum(Long modelId, List<String> dims, IPageCache pageCache,
			Map<String, String> dimMap, Map<String, DataTypeAcctCacheInfo> cachemap) {

		// 默认类型
		DataTypeEnum defaultType = DataTypeEnum.DEFAULT;

		boolean isCache = false; // 是否被动缓存
		if (cachemap == null || cachemap.size() == 0) {
			isCache = true;
			if (cachemap == null) {
				cachemap = new HashMap<>(16);
			}
			cachemap.putAll(getDataTypeCache(pageCache));
		}

		Entry<String, String>[] currencyMap = getCurrencyMemberName(dimMap, dims);
		for (int i = 0; i < currencyMap.length; i++) {
			String dim = currencyMap[i].getKey();
			String memberNumber = currencyMap[i].getValue();
			// This overload returns the type's index string. A null index or the DEFAULT index
			// both move on to the next dimension, and any other index is turned back into the enum
			// by valueOfBy.
			String tempIndex = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			if (tempIndex != null && !tempIndex.equals(defaultType.index)) {
				return DataTypeEnum.valueOfBy(tempIndex);
			}
		}// 持久缓存
		if (isCache)
			pageCache.put(dimDataTypeCache, ObjectSerialUtil.toByteSerialized(cachemap));

		return defaultType;
	}

	/**
	 * @param dimMap
	 * @param dimNumbers
	 * @return
	 */
	private static Entry<String, String>[] getCurrencyMemberName(Map<String, String> dimMap,
			Collection<String> dimNumbers) {

		Entry<String, String>[] resultMap = new Entry[dimNumbers.size()];
		int i = 0;
		for (String dimNumber : dimNumbers) {
			String number = dimMap.get(dimNumber);
			// A null or empty member throws, and the message includes the whole dimMap to show
			// which dimensions were supplied.
			if (StringUtils.isEmpty(number)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("%1$s维度的维度成员为空！", "CellDataTypeUtil_2", "fi-bcm-business",
								new Object[0]), dimNumber) + "\n" + "dimMap: " + dimMap);
			}
			resultMap[i++] = new SimpleEntry(dimNumber, number);
		}

		return resultMap;
	}

	private static String getDimensionDataType(Long modelId, String dimNumber, String memberNumber,
			Map<String, DataTypeAcctCacheInfo> cachemap) {

		if (cachemap.get(dimNumber) == null) {
			// 维度
			DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId, // 数据模型
					ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNumber), // 实体编码
					dimNumber); // 维度编码
			cachemap.put(dimNumber, acctCacheInfo);
		}

		// Returns the member's type as an index string, unlike getMemberDataTypeEnum used by the
		// other overload.
		return cachemap.get(dimNumber).getMemberDataType(dimNumber, memberNumber);
	}

	public static boolean isUserDefinedDim(String dimNum) {

		// True only when the dimension's member entity is bcm_userdefinedmembertree.
		if (getDimMembEntityNumByDimNum(dimNum).equals("bcm_userdefinedmembertree"))
			return true;

		return false;
	}

	/**
	 * 获取维度实体编码
	 * 
	 * @param dimNum
	 *            维度编码
	 * @return 维度实体编码
	 */
	public static String getDimMembEntityNumByDimNum(String dimNum) {
		return ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNum);
	}

	/**
	 * 单元格取定义
	 *
	 * @param modelId
	 * @param dimMap
	 * @param cachemap
	 * @return
	 */
	public static DataTypeEnum getCellDataType(Long modelId, Map<String, String> dimMap,
			Map<String, DataTypeAcctCacheInfo> cachemap) {

		// 先看预置维度
		DataTypeEnum returnDataType = getDataTypeEnum(modelId, getPreSetDimensions(modelId), dimMap, cachemap);

		// Preset dimensions take priority; user-defined dimensions are checked only after every
		// preset dimension gives DEFAULT.
		if (returnDataType != DataTypeEnum.DEFAULT)
			return returnDataType;

		// 再记录个性化维度

		List<String> userDefined = getUserDefined(modelId);

		return getDataTypeEnum(modelId, userDefined, dimMap, cachemap);

	}

	// 获取个性化维度
	public static List<String> getUserDefined(long modelId) {

		// Shares its thread-cache key with the page-cache overload, so whichever list is built
		// first on a thread is returned by both.
		return ThreadCache.get(USER_DEFINED_DIM + modelId, () -> {
			List<String> userDefined = null;

			userDefined = new ArrayList<String>(10);

			QFilter qFilter = new QFilter("model", "=", modelId);

			Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
					new QFilter[] { qFilter }, "dseq").values();

			for (DynamicObject dot : col) {
				if (CellDataTypeUtil.isUserDefinedDim(dot.getString("number"))) {
					userDefined.add(dot.getString("number"));
				}
			}

			return userDefined;
		});

	}

	/**
	 * @param modelId
	 * @param dims
	 * @param dimMap
	 * @param cachemap
	 * @return
	 */
	private static DataTypeEnum getDataTypeEnum(Long modelId, List<String> dims, Map<String, String> dimMap,
			Map<String, DataTypeAcctCacheInfo> cachemap) {

		// 默认类型
		DataTypeEnum defaultType = DataTypeEnum.DEFAULT;

		// Neither seeds nor saves a cache, so cachemap must be non-null. New entries stay only in
		// the map the caller passed.
		Entry<String, String>[] currencyMap = getCurrencyMemberName(dimMap, dims);
		for (int i = 0; i < currencyMap.length; i++) {
			String dim = currencyMap[i].getKey();
			String memberNumber = currencyMap[i].getValue();
			String tempIndex = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			if (tempIndex != null && !tempIndex.equals(defaultType.index)) {
				return DataTypeEnum.valueOfBy(tempIndex);
			}
		}

		return defaultType;
	}
}
