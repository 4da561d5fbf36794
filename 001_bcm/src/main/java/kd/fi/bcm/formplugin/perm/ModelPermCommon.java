package kd.fi.bcm.formplugin.perm;

public class ModelPermCommon {
}
