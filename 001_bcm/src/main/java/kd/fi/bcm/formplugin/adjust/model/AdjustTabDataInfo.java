/*
 * A named map type, so the JSON cache can be read back into a concrete class; entries keep the
 * order they were put in.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * Values typed into one report tab, by cell address (e.g. "B3").
 */
public class AdjustTabDataInfo extends LinkedHashMap<String, BigDecimal> {

    private static final long serialVersionUID = 1L;
}
