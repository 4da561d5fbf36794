// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.util;

public class Assert {
    public static void noNullElements(Object[] array) {
        if (array != null) {
            for (Object o : array) {
                if (o == null) {
                    throw new IllegalArgumentException("this array must not contain any null elements");
                }
            }
        }
    }
}
