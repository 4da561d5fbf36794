package kd.fi.bcm.formplugin.template.util;

public class SaveTemplateUtil {
}
