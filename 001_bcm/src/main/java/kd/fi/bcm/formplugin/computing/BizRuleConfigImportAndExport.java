/*
 * Holds one rule logic block as a plain bean whose getters define the JSON that toString writes.
 * Scope is kept in three typed lists: condition, include and except. Each entry is a nested static
 * bean, and that bean is written as a nested object. The public no-arg constructors and setters
 * are also what fastjson uses to parse such text back into these types.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * One logic block of a configured business rule as exported: its conditions, scope and
 * expression. toString gives the exported JSON text.
 */
public class BizRuleConfigImportAndExport {

    private String logicCode;
    private String logicName;
    private String logTag;
    /**
     * The lists start empty rather than null, so a new block writes [] for each. A setter can
     * still replace a list with null, which is then written as null.
     */
    private List<ConfigCondition> condition = new ArrayList<>(10);
    private List<ConfigInclude> include = new ArrayList<>(10);
    private List<ConfigExcept> except = new ArrayList<>(10);
    private String exps;
    private String copySource;
    private String logicType;

    public String getLogicCode() {
        return logicCode;
    }

    public void setLogicCode(String logicCode) {
        this.logicCode = logicCode;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public List<ConfigCondition> getCondition() {
        return condition;
    }

    public void setCondition(List<ConfigCondition> condition) {
        this.condition = condition;
    }

    public List<ConfigInclude> getInclude() {
        return include;
    }

    public void setInclude(List<ConfigInclude> include) {
        this.include = include;
    }

    public List<ConfigExcept> getExcept() {
        return except;
    }

    public void setExcept(List<ConfigExcept> except) {
        this.except = except;
    }

    public String getExps() {
        return exps;
    }

    public void setExps(String exps) {
        this.exps = exps;
    }

    public String getCopySource() {
        return copySource;
    }

    public void setCopySource(String copySource) {
        this.copySource = copySource;
    }

    public String getLogicType() {
        return logicType;
    }

    public void setLogicType(String logicType) {
        this.logicType = logicType;
    }

    @Override
    public String toString() {
        // fastjson reads the getters, so the JSON keys match the getter names, such as logicCode,
        // logTag and exps. PrettyFormat indents the output. WriteMapNullValue keeps keys whose
        // value is null, so every field always appears, for example "copySource": null.
        return JSON.toJSONString(this, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    /** A condition of the block: connector, dimension, member type, compare method, value(s) and priority. */
    public static class ConfigCondition {
        private String conn;
        private String dim;
        private String type;
        private String method;
        private String value;
        private String values;
        private String prior;

        public String getConn() {
            return conn;
        }

        public void setConn(String conn) {
            this.conn = conn;
        }

        public String getDim() {
            return dim;
        }

        public void setDim(String dim) {
            this.dim = dim;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValues() {
            return values;
        }

        public void setValues(String values) {
            this.values = values;
        }

        public String getPrior() {
            return prior;
        }

        public void setPrior(String prior) {
            this.prior = prior;
        }
    }

    /** Members of a dimension in the scope. */
    public static class ConfigInclude {
        private String dim;
        private String member;

        public String getDim() {
            return dim;
        }

        public void setDim(String dim) {
            this.dim = dim;
        }

        public String getMember() {
            return member;
        }

        public void setMember(String member) {
            this.member = member;
        }
    }

    /** Members of a dimension left out of the scope. */
    public static class ConfigExcept extends ConfigInclude {
    }
}
