/*
 * Lists three constants, whose ordinals run 0 for CurrentMonth, 1 for NextMonth and 2 for
 * NextYear.
 */
package kd.fi.bcm.formplugin.excel.dto;

public enum OrgBizChangeEffEnum {
    CurrentMonth, NextMonth, NextYear;
}
