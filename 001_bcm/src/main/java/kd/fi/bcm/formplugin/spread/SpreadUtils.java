package kd.fi.bcm.formplugin.spread;

public class SpreadUtils {
}
