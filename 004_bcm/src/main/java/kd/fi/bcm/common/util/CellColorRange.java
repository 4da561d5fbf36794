/*
 * Holds a cell rectangle as a start row and column plus row and column counts. The constructor
 * takes inclusive end indices and turns them into counts: (2, 3, 4, 3) gives rc 3 and cc 1. It
 * throws when an end lies before its start. The setters store values unchecked, and setRc and
 * setCc take counts, not end indices.
 */
package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;

public class CellColorRange {
    /**
     * 起始行
     */
    private int r;    
    
    /**
     * 起始列
     */
    private int c;
    
    /**
     * 行数
     */
    private int rc;
    
    /**
     * 列数
     */
    private int cc;
    
    
    public CellColorRange() {

    }

    public CellColorRange( int r, int c, int rc, int cc ) {
        if( r <= rc && c <= cc){
            this.r = r;
            this.c = c;
            this.rc = rc - r + 1;
            this.cc = cc - c + 1;
        }else{
            throw new RuntimeException(ResManager.loadKDString("行或列范围设置无效", "CellColorRange_0", "fi-bcm-common", new Object[0]));
        }
    }
    
    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    public void setR( int r ) {
        this.r = r;
    }

    public void setC( int c ) {
        this.c = c;
    }

    public void setRc( int rc ) {
        this.rc = rc;
    }

    public void setCc( int cc ) {
        this.cc = cc;
    }
}
