/*
 * Builds a flat list of field TreeNodes for an entity type, driven by an EntityFieldTreeOption,
 * ready for EntityTreeUtil.buildBillTree. getNodes starts a recursive walk in buildFldTreeNodes,
 * which turns each matching property into a node through buildFldTreeNode. An entity node is added
 * after its fields, and only if something was added beneath it. Entity and entry names are
 * recorded as non-fields. Every step writes into the one result object held by the instance, which
 * is never reset, so a second getNodes call appends duplicate nodes.
 */
package kd.fi.bcm.common.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

class EntityFieldNodeHandle {
    private static final Log log = LogFactory.getLog(EntityFieldNodeHandle.class);

    private final EntityFieldTreeOption option;

    private final EntityFieldTreeResult result = new EntityFieldTreeResult();

    public EntityFieldNodeHandle(EntityFieldTreeOption option) {
        this.option = option;
    }

    public EntityFieldTreeResult getNodes() {
        try {
            // The walk starts with no current node, so the root entity node is created inside; sub
            // base data search starts off.
            this.buildFldTreeNodes(this.option.getEntityType(), this.option.getParentNode(), this.option.isReadEntryEntity(), false, null, "");
        } catch (CloneNotSupportedException e) {
            log.error(e);
        }
        // These fixed nodes are children of the root entity id, so buildBillTree hangs them under
        // the root whatever fields were found.
        TreeNode sscApproveMsg = new TreeNode(this.option.getEntityType().getName(), "{sscApproveMsg}", ResManager.loadKDString("维度内部说明", "EntityTreeUtil_1", "fi-bcm-common"));
        TreeNode sscInnerMsg = new TreeNode(this.option.getEntityType().getName(), "{sscInnerMsg}", ResManager.loadKDString("维度内部说明", "EntityTreeUtil_1", "fi-bcm-common"));
        this.result.getNodes().add(sscApproveMsg);
        this.result.getNodes().add(sscInnerMsg);
        return this.result;
    }

    private void buildFldTreeNodes(IDataEntityType entityType, TreeNode parentNode, boolean readEntryEntity, boolean searchSubBaseData, TreeNode currentEntityNode, String prefix) throws CloneNotSupportedException {
        // A null current node marks the top-level entity: its node takes the entity name as id,
        // its display name (or "") as text, and the option's parent node id (or "") as parent.
        if (currentEntityNode == null) {
            String parentId = "";
            if (parentNode != null) {
                parentId = parentNode.getId();
            }
            String entityNodeId = entityType.getName();
            String entityNodeName = "";
            if (entityType.getDisplayName() != null) {
                entityNodeName = entityType.getDisplayName().toString();
            }
            this.result.getNonFields().add(entityNodeId);
            currentEntityNode = new TreeNode(parentId, entityNodeId, entityNodeName);
        }

        // Entity nodes are added only when this pass grew the list, nested entries included. For
        // example, with 5 nodes before and two matching fields, the count reaches 7 and the entity
        // node is appended as the 8th, after its children; an entity with no matches leaves no
        // node.
        int oriNodeCount = this.result.getNodes().size();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                // Entry names count as non-fields whether or not the entry is expanded.
                this.result.getNonFields().add(property.getName());

                if (readEntryEntity) {
                    IDataEntityType childEntity = ((EntryProp) property).getItemType();
                    // Entry types with a blank alias are skipped and add no node at all.
                    if (StringUtils.isBlank(childEntity.getAlias())) {
                        continue;
                    }

                    TreeNode entityNode = new TreeNode(currentEntityNode.getId(), property.getName(),
                            property.getDisplayName().toString());

                    // The entry node is passed as currentEntityNode, so it is added only if its
                    // own fields matched. The prefix is unchanged, so entry field ids are not
                    // qualified by the entry name.
                    this.buildFldTreeNodes(childEntity, currentEntityNode, readEntryEntity, searchSubBaseData, entityNode, prefix);
                }
            } else if (property instanceof BasedataProp && DecimalProp.class.equals(option.getFieldType()) && searchSubBaseData) {
                BasedataProp bdProp = (BasedataProp) property;
                IDataEntityType bdType = bdProp.getComplexType();

                TreeNode entityNode = new TreeNode(currentEntityNode.getId(), property.getName(),
                        property.getDisplayName().toString());

                String pfx = property.getName();
                if (!StringUtils.isBlank(prefix)) {
                    // For prefix "a" and property "b" the prefix becomes "a.b", so the nested
                    // field "c" gets the id "a.b.c".
                    pfx = prefix + "." + property.getName();
                }

                this.buildFldTreeNodes(bdType, currentEntityNode, false, false, entityNode, pfx);
            } else {
                TreeNode fldNode = this.buildFldTreeNode(property, currentEntityNode, prefix);
                if (fldNode != null) {
                    this.result.getNodes().add(fldNode);
                }
            }
        }
        if (oriNodeCount != this.result.getNodes().size()) {
            this.result.getNodes().add(currentEntityNode);
        }
    }

    /**
     * 递归添加基础资料属性字段节点
     */
    private void buildBDFldRefPropNodes(IDataEntityType bdType, TreeNode bdFldNode, String prefix, boolean loadSubBaseMeta) {
        // Adds a node for each base data property that passes the same filter as top-level fields.
        // Properties that are themselves base data are then expanded under their node, with a
        // dotted prefix. Entry properties are skipped.
        for (IDataEntityProperty property : bdType.getProperties()) {
            if (property instanceof EntryProp) {
                //不需要支持字段内关联记录实体
                continue;
            } else {
                TreeNode fldNode = this.buildFldTreeNode(property, bdFldNode, prefix);
                if (fldNode != null) {
                    //构造当前属性节点
                    this.result.getNodes().add(fldNode);
                    if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) property;

                        IDataEntityType complexType = basedataProp.getComplexType();
                        // Only the first level reloads the type, since the recursive call passes
                        // false; flex properties always keep the type they carry.
                        if (loadSubBaseMeta && !(property instanceof FlexProp)) {
                            try {
                                //取最新的结构
                                complexType = MetadataServiceHelper.getDataEntityType(complexType.getName());
                            } catch (KDException ex) {
                                // On failure the trace is printed and the type already on the
                                // property is used.
                                ex.printStackTrace();
                            }
                        }

                        String subPrefix = prefix + "." + basedataProp.getName();
                        this.buildBDFldRefPropNodes(complexType, fldNode, subPrefix, false);
                    }
                }
            }
        }
    }

    /**
     * Returns a node whose id is the property name qualified by the prefix, or null when the
     * property is filtered out. A null fieldType lets every property type through.
     */
    private TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, TreeNode parentNode, String prefix) {
        TreeNode fldNode = null;
        boolean isMatch = true;
        if (this.option.getFieldType() != null) {
            if (!this.option.getFieldType().isInstance(fldProperty)) {
                isMatch = false;
            }
            //过滤掉BigInt属性,即元数据中的“整数”
            if (DecimalProp.class.equals(this.option.getFieldType())) {
                if (fldProperty instanceof BigIntProp) {
                    isMatch = false;
                }
            }
        }

        // 此处是 DynamicProperty
        DynamicProperty prop = (DynamicProperty) fldProperty;
        // && binds tighter than ||, so the property needs either a display name, or includeID set
        // and the name "id". In both cases it also needs a non-empty alias.
        if (isMatch && prop != null && (this.option.isIncludeID() && "id".equalsIgnoreCase(prop.getName()) || prop.getDisplayName() != null) && StringUtils.isNotEmpty(fldProperty.getAlias())) {
            String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
            String fldNodeId = fullPropName;
            // Without a display name, the text falls back to the name; this only happens for the
            // included "id" property.
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
        }

        return fldNode;
    }
}
