package kd.fi.bcm.formplugin.linkagemapping.util;

public class LinkageMappingUtil {
}
