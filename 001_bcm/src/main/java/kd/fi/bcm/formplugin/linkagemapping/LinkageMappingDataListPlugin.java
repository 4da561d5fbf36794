/*
 * Replaces the list's data provider so each row carries its model and the names of non-leaf audit
 * trail and account members show that they cover all their lower detail members. getListFields
 * adds a model field; getData reads the model from the first row, looks each member up in that
 * model's member tree and appends the localized range text to the name of any member found as a
 * non-leaf.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class LinkageMappingDataListPlugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new LinkageMappingDataProvider());
        super.beforeCreateListDataProvider(args);
    }

    private static class LinkageMappingDataProvider extends ListDataProvider {
        @Override
        public List<ListField> getListFields() {
            ListField listField = new ListField("model");
            listField.setListFieldKey("model");
            listField.setFieldName("model");
            DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
            sourceSimpleProperty.setName("model");
            listField.setFieldProp(sourceSimpleProperty);
            // The model column is added to the field list the base provider builds, so getData can
            // read model.id from each row.
            super.getListFields().add(listField);
            return super.getListFields();
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection collection = super.getData(start, limit);
            String rangeString = ResManager.loadKDString("的所有下级明细成员","LinkageMappingDataListPlugin_0","fi-bcm-formplugin",new Object[0]);
            // The first row's model is used for every row; an empty page gives 0, but then the
            // loop has nothing to do.
            Long modelId = collection.isEmpty() ? 0L : collection.get(0).getLong("model.id");
            for (DynamicObject row : collection) {
                try {
                    DynamicObject audittrial = row.getDynamicObject("entryentity.audittrial");
                    // A name already holding the range text is skipped so it is not suffixed
                    // twice; a member not in the tree, or a leaf, keeps its name, while a parent
                    // named Assets becomes Assets followed by the range text.
                    if (audittrial != null && !audittrial.getString("name").contains(rangeString)) {
                        IDNumberTreeNode audittrialMember = MemberReader.findMemberById(modelId, "bcm_audittrialmembertree", audittrial.getLong("id"));
                        if (audittrialMember != IDNumberTreeNode.NotFoundTreeNode) {
                            if (!audittrialMember.isLeaf()) {
                                audittrial.set("name", audittrial.getString("name") + rangeString);
                            }
                        }
                    }
                    // Same rule for the account, looked up in the account member tree.
                    DynamicObject account = row.getDynamicObject("entryentity.account");
                    if (account != null && !account.getString("name").contains(rangeString)) {
                        IDNumberTreeNode accountMember = MemberReader.findMemberById(modelId, "bcm_accountmembertree", account.getLong("id"));
                        if (accountMember != IDNumberTreeNode.NotFoundTreeNode) {
                            if (!accountMember.isLeaf()) {
                                account.set("name", account.getString("name") + rangeString);
                            }
                        }
                    }

                } catch (Exception e) {
                    // a row that cannot be resolved keeps its original names
                }
            }

            return collection;
        }
    }
}
