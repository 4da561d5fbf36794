/*
 * A mutable grid coordinate with value equality on x and y. hashCode 31 * x + y agrees with
 * equals; for example (1,2) hashes to 33. The fields are public, so a Point changed while in a
 * hash set or used as a map key can no longer be found.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * 表格坐标点：x 为列, y 为行（均从 0 开始）
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;

    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * {x, y}
     */
    public int[] toArray() {
        return new int[] { x, y };
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Point && ((Point) obj).x == x && ((Point) obj).y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
