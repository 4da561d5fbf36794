/*
 * Holds a serializable node type for a menu tree. Each node names its own id, its parent id, a
 * form id and an app id.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.io.Serializable;

/**
 * The guide menu tree; each node opens a form of an application.
 */
public class GuideTreeMenu {

    /**
     * Nothing here builds the tree. Nodes link only by matching one node's _parentid to another's
     * _id, both plain strings.
     */
    public static class GuideTreeMenuNode implements Serializable {
        /**
         * A fixed serialVersionUID keeps serialized nodes readable as long as the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;
        private String _id;
        private String _parentid;
        private String formId;
        private String appId;

        public String get_Id() {
            return _id;
        }

        public void set_Id(String id) {
            this._id = id;
        }

        public String get_Parentid() {
            return _parentid;
        }

        public void set_Parentid(String parentId) {
            this._parentid = parentId;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }
    }
}
