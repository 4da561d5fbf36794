/*
 * Holds a check template that serves as a key: equality, hashing and ordering depend only on its
 * id. Other code fills in its settings, its detail rows and a free-form property map through
 * setters. Nested types describe the template's parts. Entry is one template row, with accounts,
 * change type, rule, data sort and company, each with elimination counterparts and dimension
 * detail lists. EntryDetailWithSign pairs a sign with CheckTmplEntryDetail items. ComMembEntry and
 * SpreadMembEntry each hold a member id, a dimension id and a sequence. Because identity ignores
 * everything except id, two instances with different contents but the same id act as the same key.
 */
package kd.fi.bcm.business.check.model.key;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.common.Pair;

public class CheckTmpl implements Comparable<CheckTmpl> {

    private Long id;

    private String number;

    private String name;

    private int diffMode;

    private int elimType;

    /**
     * Kept as a plain field, while the group balance flag lives in the property map under
     * "balance".
     */
    private boolean isSingleDc;

    /**
     * Stored as an int, not a boolean; isLinkage and setLinkage pass the raw number through.
     */
    private int isLinkage;

    private String diffModeFormula;

    private String resolvedFormula;

    private String journalType;

    private List<Entry> entries;

    private List<ComMembEntry> comMembEntries;

    private List<SpreadMembEntry> spreadMembEntries;

    private String checkconfig;

    private Long diffAuditTrail;

    private Long templatecatalogId;

    /**
     * Extra values by string key. Each instance starts with its own empty map, so put and get
     * never see a null map.
     */
    private Map<String, Object> property = new HashMap<>();

    public void put(String key, Object value) {
        this.property.put(key, value);
    }

    /**
     * The cast is unchecked, so a wrong type appears as a ClassCastException at the caller's
     * assignment, not here. For example, String s = tmpl.get("balance") fails once a Boolean is
     * stored there.
     */
    public <T> T get(String key) {
        return (T) this.property.get(key);
    }

    /**
     * Reads "balance" from the property map and unboxes it. In this class that key is written only
     * by setGroupDC.
     */
    public boolean isGroupDC() {
        return (Boolean) this.get("balance");
    }

    public void setGroupDC(boolean balance) {
        this.put("balance", balance);
    }

    public boolean isSingleDc() {
        return isSingleDc;
    }

    public void setSingleDc(boolean singleDc) {
        isSingleDc = singleDc;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getDiffMode() {
        return diffMode;
    }

    public int getElimType() {
        return elimType;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public List<ComMembEntry> getComMembEntries() {
        return comMembEntries;
    }

    public List<SpreadMembEntry> getSpreadMembEntries() {
        return spreadMembEntries;
    }

    public String getCheckconfig() {
        return checkconfig;
    }

    public int isLinkage() {
        return isLinkage;
    }

    public void setCheckconfig(String checkconfig) {
        this.checkconfig = checkconfig;
    }

    public Long getDiffAuditTrail() {
        return diffAuditTrail;
    }

    public void setDiffAuditTrail(Long diffAuditTrail) {
        this.diffAuditTrail = diffAuditTrail;
    }

    public Long getTemplatecatalogId() {
        return templatecatalogId;
    }

    public void setTemplatecatalogId(Long templatecatalogId) {
        this.templatecatalogId = templatecatalogId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public void setElimType(int elimType) {
        this.elimType = elimType;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public void setComMembEntries(List<ComMembEntry> comMembEntries) {
        this.comMembEntries = comMembEntries;
    }

    public void setSpreadMembEntries(List<SpreadMembEntry> spreadMembEntries) {
        this.spreadMembEntries = spreadMembEntries;
    }

    public void setLinkage(int isLinkage) {
        this.isLinkage = isLinkage;
    }

    public String getDiffModeFormula() {
        return diffModeFormula;
    }

    public void setDiffModeFormula(String diffModeFormula) {
        this.diffModeFormula = diffModeFormula;
    }

    public String getResolvedFormula() {
        return resolvedFormula;
    }

    public void setResolvedFormula(String resolvedFormula) {
        this.resolvedFormula = resolvedFormula;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    @Override
    public int compareTo(CheckTmpl o) {
        // Orders ascending by id; a receiver whose id is null returns 0.
        return this.id != null ? this.id.compareTo(o.id) : 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id).append(',');
        sb.append("number=").append(number).append(',');
        sb.append("name=").append(name).append(',');
        sb.append("diffMode").append(diffMode).append(',');
        sb.append("elimType").append(elimType).append(',');
        sb.append("entries").append(entries).append(',');
        sb.append("comMembEntries").append(comMembEntries).append(',');
        sb.append("spreadMembEntries").append(spreadMembEntries);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // A null id hashes like 0L. This matches equals, which treats two null ids as equal, so
        // every id-less template lands in the same bucket.
        if (id == null) {
            return Long.hashCode(0L);
        }
        return Long.hashCode(id);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared; number, name, entries and the property map are ignored.
        if (!(o instanceof CheckTmpl)) {
            return false;
        }
        Long oid = ((CheckTmpl) o).id;
        if (oid == null && id == null) {
            return true;
        }
        return oid != null && oid.equals(id);
    }

    /**
     * One template row. Account ids and account numbers are kept in separate sets, with
     * elimination versions alongside. The setters store the given collections by reference.
     */
    public static class Entry {
        private int dc;
        private int accountdc;
        private int seq;
        private String entrymyop;
        private String entrygroup;
        private Set<Long> accounts;
        private Set<String> accountNumbers;
        private Set<Long> elimAccounts;
        private Set<String> elimAccountNumbers;
        private Long changetype;
        private String changetypeNumber;
        private Long elimChangetype;
        private String elimChangetypeNumber;
        private Long rule;
        private String ruleNumber;
        private Long datasort;
        private String datasortNumber;
        private Long mycompany;
        private String mycompanyNumber;
        /**
         * These may stay null; toString prints each one only when it is set.
         */
        private List<EntryDetailWithSign> dims;
        private List<EntryDetailWithSign> elimDims;
        /**
         * These are protected, unlike the private fields above. Code in this package or in a
         * subclass can set them directly, as well as through the setters.
         */
        protected Long companyid;
        protected String companyNumber;
        protected boolean diffitem;
        protected Long entryId;

        public int getAccountdc() {
            return accountdc;
        }

        public void setAccountdc(int accountdc) {
            this.accountdc = accountdc;
        }

        public Set<Long> getAccounts() {
            return accounts;
        }

        public void setAccounts(Set<Long> accounts) {
            this.accounts = accounts;
        }

        public Set<String> getAccountNumbers() {
            return accountNumbers;
        }

        public void setAccountNumbers(Set<String> accountNumbers) {
            this.accountNumbers = accountNumbers;
        }

        public Set<Long> getElimAccounts() {
            return elimAccounts;
        }

        public void setElimAccounts(Set<Long> elimAccounts) {
            this.elimAccounts = elimAccounts;
        }

        public Set<String> getElimAccountNumbers() {
            return elimAccountNumbers;
        }

        public void setElimAccountNumbers(Set<String> elimAccountNumbers) {
            this.elimAccountNumbers = elimAccountNumbers;
        }

        public List<EntryDetailWithSign> getDims() {
            return dims;
        }

        public void setDims(List<EntryDetailWithSign> dims) {
            this.dims = dims;
        }

        public List<EntryDetailWithSign> getElimDims() {
            return elimDims;
        }

        public void setElimDims(List<EntryDetailWithSign> elimDims) {
            this.elimDims = elimDims;
        }

        public Long getCompanyid() {
            return companyid;
        }

        public String getCompanyNumber() {
            return companyNumber;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getEntrymyop() {
            return entrymyop;
        }

        public void setEntrymyop(String entrymyop) {
            this.entrymyop = entrymyop;
        }

        public String getEntrygroup() {
            return entrygroup;
        }

        public void setEntrygroup(String entrygroup) {
            this.entrygroup = entrygroup;
        }

        /**
         * Prints numbers (account numbers, change type number, company number) rather than ids.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("dc=").append(dc).append(',');
            sb.append("accounts=").append(accountNumbers).append(',');
            sb.append("changetype=").append(changetypeNumber).append(',');
            if (dims != null) {
                sb.append("dims=").append(dims).append(',');
            }
            sb.append("company=").append(companyNumber).append(',');
            if (elimDims != null) {
                sb.append("elims=").append(elimDims).append(',');
            }
            sb.append("diffitem=").append(diffitem);
            return sb.toString();
        }

        public int getDc() {
            return dc;
        }

        public Long getChangetype() {
            return changetype;
        }

        public String getChangetypeNumber() {
            return changetypeNumber;
        }

        public Long getElimChangetype() {
            return elimChangetype;
        }

        public String getElimChangetypeNumber() {
            return elimChangetypeNumber;
        }

        public void setElimChangetype(Long elimChangetype) {
            this.elimChangetype = elimChangetype;
        }

        public void setElimChangetypeNumber(String elimChangetypeNumber) {
            this.elimChangetypeNumber = elimChangetypeNumber;
        }

        public boolean isDiffitem() {
            return diffitem;
        }

        public void setDc(int dc) {
            this.dc = dc;
        }

        public void setChangetype(Long changetype) {
            this.changetype = changetype;
        }

        public void setChangetypeNumber(String changetypeNumber) {
            this.changetypeNumber = changetypeNumber;
        }

        public Long getRule() {
            return rule;
        }

        public String getRuleNumber() {
            return ruleNumber;
        }

        public void setRule(Long rule) {
            this.rule = rule;
        }

        public void setRuleNumber(String ruleNumber) {
            this.ruleNumber = ruleNumber;
        }

        public Long getDatasort() {
            return datasort;
        }

        public String getDatasortNumber() {
            return datasortNumber;
        }

        public Long getMycompany() {
            return mycompany;
        }

        public String getMycompanyNumber() {
            return mycompanyNumber;
        }
        public void setMycompany(Long mycompany) {
            this.mycompany = mycompany;
        }

        public void setMycompanyNumber(String mycompanyNumber) {
            this.mycompanyNumber = mycompanyNumber;
        }
        public void setDatasort(Long datasort) {
            this.datasort = datasort;
        }

        public void setDatasortNumber(String datasortNumber) {
            this.datasortNumber = datasortNumber;
        }

        public void setCompanyid(Long companyid) {
            this.companyid = companyid;
        }

        public void setCompanyNumber(String companyNumber) {
            this.companyNumber = companyNumber;
        }

        public void setDiffitem(boolean diffitem) {
            this.diffitem = diffitem;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }
    }

    /**
     * Pairs a sign string with a list of entry details. The constructor sets only these two, so
     * numberSet and numberIdMap stay null until their setters are called.
     */
    public static class EntryDetailWithSign {
        protected String sign;
        protected Set<String> numberSet;
        protected Map<String, Pair<Boolean, Long>> numberIdMap;
        protected List<CheckTmplEntryDetail> details;
        
        public EntryDetailWithSign(String sign, List<CheckTmplEntryDetail> details) {
            this.sign = sign;
            this.details = details;
        }
        
        public String getSign() {
            return sign;
        }
        
        public void setSign(String sign) {
            this.sign = sign;
        }
        
        public Set<String> getNumberSet() {
            return numberSet;
        }
        
        public void setNumberSet(Set<String> numberSet) {
            this.numberSet = numberSet;
        }
        
        public Map<String, Pair<Boolean, Long>> getNumberIdMap() {
            return numberIdMap;
        }
        
        public void setNumberIdMap(Map<String, Pair<Boolean, Long>> numberIdMap) {
            this.numberIdMap = numberIdMap;
        }
        
        public List<CheckTmplEntryDetail> getDetails() {
            return details;
        }
        
        public void setDetails(List<CheckTmplEntryDetail> details) {
            this.details = details;
        }
        
        @Override
        public String toString() {
            // numberIdMap is not included in this text.
            return "EntryDetailWithSign{" + "sign=" + sign + ", numberSet=" + numberSet + ", details=" + details + '}';
        }
    }

    /**
     * Member reference with a dimension id and a sequence. The constructor sets all three, and
     * setters can replace them later.
     */
    public static class ComMembEntry {
        private Long membid;
        private Long dimid;
        private int seq;

        public ComMembEntry(Long membid, Long dimid, int seq) {
            this.membid = membid;
            this.dimid = dimid;
            this.seq = seq;
        }

        public Long getMembid() {
            return membid;
        }

        public Long getDimid() {
            return dimid;
        }

        public int getSeq() {
            return seq;
        }

        public void setMembid(Long membid) {
            this.membid = membid;
        }

        public void setDimid(Long dimid) {
            this.dimid = dimid;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }

    /**
     * Same shape as ComMembEntry, but a separate type, so the template keeps these entries in
     * their own list.
     */
    public static class SpreadMembEntry {
        private Long membid;
        private Long dimid;
        private int seq;

        public SpreadMembEntry(Long membid, Long dimid, int seq) {
            this.membid = membid;
            this.dimid = dimid;
            this.seq = seq;
        }

        public Long getMembid() {
            return membid;
        }

        public Long getDimid() {
            return dimid;
        }

        public int getSeq() {
            return seq;
        }

        public void setMembid(Long membid) {
            this.membid = membid;
        }

        public void setDimid(Long dimid) {
            this.dimid = dimid;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

    }

}
