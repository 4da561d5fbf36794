package kd.fi.bcm.formplugin.template.multiview.validators;

public class TemplateVerification {
}
