/*
 * String keys for report adjustment fields, query paths and flags, shared so that callers use one
 * spelling of each name.
 */
package kd.fi.bcm.common.adjust;

public class RptAdjustConstant {
	public static final String IS_LINK_PAGE = "isLinkPage";
	/**
	 * Dotted keys address a property of a referenced object, its id or its number, instead of the
	 * reference field itself.
	 */
	public static final String MERGE_ID = "merge.id";
	public static final String ENTITY_ID = "entity.id";
	public static final String PROCESS_NUMBER = "process.number";
	public static final String STATUS = "status";
	public static final String SOURCE_TYPE = "sourcetype";
	public static final String BALANCE_TYPE = "balancetype";
	public static final String NUMBER = "number";
	public static final String ENTRYSOURCE = "entrysource";
	/**
	 * The value keeps the spelling bussnesstype, which is also the key that IAdjustHead writes.
	 */
	public static final String BUSSINESS_TYPE = "bussnesstype";
	public static final String LINK_CREATE_TYPE="linkcreatetype";
	/**
	 * IAdjustHead stores its permission class under the key permission, not under this value.
	 */
	public static final String PERM_CLASS = "permclass";
    public static final String JOURNAL_TYPE = "journaltype";
    public static final String EXECUTEORDER = "executeorder";
    public static final String LINKAGE_LINK_SOURCE = "linkagelinksource";
    public static final String ENTRYROWTYPE = "entryrowtype";
    public static final String IS_DEFAULT_CURRENCY = "isdefaultcurrency";
    public static final String ACCOUNT = "account";
    public static final String CHANGE_TYPE ="changetype";
    public static final String MY_COMPANY ="mycompany";
    public static final String INTERNAL_COMPANY ="internalcompany";
    public static final String AUDITTRAIL ="audittrail";
    public static final String MERGE ="merge";
    public static final String DEBIT = "debit";
    public static final String CREDIT = "credit";
    public static final String SUMMONEY = "summoney";
    public static final String CVTBEFOREDEBIT = "cvtbeforedebit";
    public static final String CVTBEFORECREDIT = "cvtbeforecredit";
    public static final String CVTBEFORESUMMONEY = "cvtbeforesummoney";
    public static final String OLAPORG = "olaporg";
    public static final String SHOWSEQ = "showseq";
    /**
     * The same key as the group number that IAdjustEntry reads and compares.
     */
    public static final String GRPUPNUM = "groupnum";
    public static final String ERROR_MSG_FLAG = "/**ERROR**/";
    /**
     * Keys describing a dimension member: its id, number, name, leaf flag and entity sign.
     */
    public static final String MEMB_ID = "membid";
    public static final String MEMB_NUMBER = "membnumber";
    public static final String MEMB_NAME = "membname";
    public static final String MEMB_ISLEAF = "isleaf";
    public static final String MEMB_ENTITYSIGN = "entitysign";
    public static final String SRC_PAGE = "src_page";
    public static final String SUCCESS_MUTEX = "successMutex";
}
