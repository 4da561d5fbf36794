/*
 * Reads two formula description files from the classpath and returns them as one JSON object. The
 * object holds the file texts under the keys formula_def_list and formula_catalog_list. If either
 * text is empty, only an empty JSON object is returned.
 */
package kd.fi.bcm.service;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class AcctServiceImpl implements AcctService {



    // 获取Excel公式定义
    @Override
    public String getFormulaDef() throws ParseException, IOException {
        InputStream formula_def_list = null;
        InputStream formula_catalog_list = null;

        String formula_def;
        String formula_catalog;

        try {
            // Loads the resource through the thread context class loader, so the file must be on
            // that loader's classpath.
            formula_def_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("rpt_formulas_list.json");
            formula_def = IOUtils.toString(formula_def_list);

            formula_catalog_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("rpt_formulas_catalog_list.json");
            formula_catalog = IOUtils.toString(formula_catalog_list);

        } finally {
            // The finally block closes each stream that was opened, even when reading the second
            // file fails.
            if (null != formula_def_list) {
                formula_def_list.close();
            }

            if (null != formula_catalog_list) {
                formula_catalog_list.close();
            }
        }


        Map<String, String> configMap = new HashMap();
        // Either file being empty makes the whole result "{}", so callers never get one list
        // without the other.
        if (!StringUtils.isNotEmpty(formula_def) || !StringUtils.isNotEmpty(formula_catalog)) {
            return JSONUtils.toString(configMap);
        } else {
            // Both texts are stored as plain strings, so they appear escaped inside the outer JSON
            // and need a second parse by the reader.
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
            return JSONUtils.toString(configMap);
        }
    }
}
