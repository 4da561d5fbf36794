// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        propertyType = kd.bos.dataentity.entity.LocaleString.class;
    }
}
