// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.utils;

public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
