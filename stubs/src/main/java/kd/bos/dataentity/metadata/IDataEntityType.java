// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityProperty getProperty(String name);

    Object createInstance();

    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    default String getAlias() {
        return getName();
    }
}
