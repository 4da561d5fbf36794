// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public interface ICodeRuleService {
    String getNumber(String entityName, DynamicObject data, String orgId);

    String[] getBatchNumber(String entityName, DynamicObject data, String orgId, int count);

    CodeRuleInfo getCodeRule(String entityName, DynamicObject data, String orgId);

    boolean recycleNumber(CodeRuleInfo rule, DynamicObject data, String number);

    boolean recycleBatchNumber(String entityName, DynamicObject[] data, String orgId, String[] numbers);

    /** Local numbering through CodeRuleServiceHelper; recycled numbers are simply dropped. */
    class Local implements ICodeRuleService {
        public String getNumber(String entityName, DynamicObject data, String orgId) {
            return CodeRuleServiceHelper.getNumber(entityName, data, orgId);
        }

        public String[] getBatchNumber(String entityName, DynamicObject data, String orgId, int count) {
            return CodeRuleServiceHelper.getBatchNumber(entityName, data, orgId, count);
        }

        /**
         * Gives a bare rule holding only the entity name, with nothing looked up; the platform
         * loads the coding rule configured for that entity.
         */
        public CodeRuleInfo getCodeRule(String entityName, DynamicObject data, String orgId) {
            CodeRuleInfo info = new CodeRuleInfo();
            info.setEntityName(entityName);
            return info;
        }

        public boolean recycleNumber(CodeRuleInfo rule, DynamicObject data, String number) {
            return true;
        }

        public boolean recycleBatchNumber(String entityName, DynamicObject[] data, String orgId, String[] numbers) {
            return true;
        }
    }
}
