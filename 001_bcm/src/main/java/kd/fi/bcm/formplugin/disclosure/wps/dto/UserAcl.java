/*
 * Serializable bean that carries six int permission values for a user (rename, history, copy,
 * export, print and comment) through plain getters and setters.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import java.io.Serializable;

public class UserAcl implements Serializable {

    /**
     * Every value starts at 0, and each setter stores whatever int it receives, because no range
     * is enforced here.
     */
    private int rename;
    private int history;
    private int copy;
    private int export;
    private int print;
    private int comment;

    public void setRename(int rename)
    {
        this.rename = rename;
    }
    public int getRename()
    {
        return this.rename;
    }
    public void setHistory(int history)
    {
        this.history = history;
    }
    public int getHistory()
    {
        return this.history;
    }
    public void setCopy(int copy)
    {
        this.copy = copy;
    }
    public int getCopy()
    {
        return this.copy;
    }
    public void setExport(int export)
    {
        this.export = export;
    }
    public int getExport()
    {
        return this.export;
    }
    public void setPrint(int print)
    {
        this.print = print;
    }
    public int getPrint()
    {
        return this.print;
    }
    public void setComment(int comment)
    {
        this.comment = comment;
    }
    public int getComment()
    {
        return this.comment;
    }
}
