// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.permission.cache.constant;

public class PermHelperConst {
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
