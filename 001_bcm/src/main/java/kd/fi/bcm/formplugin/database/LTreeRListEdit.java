package kd.fi.bcm.formplugin.database;

/**
 * Member picker shown as a tree of members on the left and a list of the chosen node's members
 * on the right.
 */
public class LTreeRListEdit extends DimSingleBasedataedit {
}
