package kd.fi.bcm.business.faranalysis.enums;

public enum CardType {
    MODULE, MYANALYSIS;
}
