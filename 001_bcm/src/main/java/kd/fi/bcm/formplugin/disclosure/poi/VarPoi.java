/*
 * Renders a variable module's single value into a Word document as a field. getVar reads
 * "singleValue" from the module's data map. It formats BigDecimal values with the module's number
 * format and passes other values through as their toString. bind then replaces the placeholder run
 * with five runs in the order begin, instruction, separate, result and end, which make up a Word
 * field. The field's IF formula yields the same text on both branches, and the instruction and
 * result runs copy the placeholder's font styling.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

public class VarPoi extends AbstractPoi {


    /**
     * Entry point for variable modules: the value formatted by getVar and the module's "id" go to
     * the field-building overload.
     */
    public static void bind(RenderContext<JSONObject> context, JSONObject moduleProperties) {
        String thing=getVar(moduleProperties);
        bind(context,moduleProperties.getLong("id"),thing);
    }

    /**
     * Returns an empty string when getData yields null, and otherwise the value's toString unless
     * numeric formatting applies.
     */
    public static String getVar(JSONObject moduleProperties){
        Map<String,Object>dataObject=getData(moduleProperties);
        String thing="";
        if(dataObject!=null){
              Object singleValue=dataObject.get("singleValue");
              String singleValueStr=singleValue.toString();
              // Only BigDecimal values are formatted; strings and other types keep their toString
              // form.
              if(singleValue instanceof BigDecimal){
                  JSONObject dataFormat=CalculateHelper.getDataFormart(moduleProperties,"dataFormat","dataPoint");
                  // Without a format under "dataFormat"/"dataPoint" the unformatted toString is
                  // kept.
                  if(dataFormat!=null){
                      // The value is first converted per the format, then printed with the pattern
                      // from getNumberFormatCode.
                      singleValue=CalculateHelper.convertValueToDecimal(singleValue.toString(),dataFormat);
                      DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(dataFormat));
                      singleValueStr=df.format(singleValue);
                  }
              }
              thing=singleValueStr;
        }
        return thing;
    }

    /**
     * Any exception is logged and swallowed, so rendering goes on and the placeholder may be left
     * emptied with only some field runs inserted.
     */
    public static void bind(RenderContext<JSONObject> context, Long moduleId, String text){
        try{
            XWPFRun oldRun = context.getRun();
            //先清空原文本，避免残留
            oldRun.setText("",0);
            //获取原文字所在的段落
            XWPFParagraph paragraph = (XWPFParagraph)oldRun.getParent();
            // New runs are inserted at runPos and runPos is incremented after each, so the five
            // runs land in order just ahead of the now empty placeholder run.
            int runPos = paragraph.getRuns().indexOf(oldRun);
            //创建新的run
            XWPFRun run1 = paragraph.insertNewRun(runPos++);
            // The field characters must appear as begin, instruction, separate, result and end for
            // Word to read this as one field.
            CTFldChar fldChar = run1.getCTR().addNewFldChar();
            fldChar.setFldCharType(STFldCharType.Enum.forString("begin"));
            // Double quotes become single quotes so the text cannot close the quoted string
            // literals in the formula.
            String formularResult=text.replace("\"","'");
            // Both branches return the same text, so the field shows it whatever the id; e.g. id
            // 12 and text 1,000 give =IF(12>0 , "1,000" ,"1,000" ).
            String formularStr = "=IF(" + moduleId + ">0 , \""+formularResult+"\" ,\""+formularResult+"\" )";
            XWPFRun run2 = paragraph.insertNewRun(runPos++);
            CTText ctText = run2.getCTR().addNewInstrText();
            ctText.setStringValue(formularStr);
            // Preserve keeps leading and trailing spaces of the instruction text.
            ctText.setSpace(SpaceAttribute.Space.Enum.forString("preserve"));
            setXWPFRunStyle(oldRun, run2);
            XWPFRun run3 = paragraph.insertNewRun(runPos++);
            fldChar = run3.getCTR().addNewFldChar();
            fldChar.setFldCharType(STFldCharType.Enum.forString("separate"));
            // This run holds the result Word displays until the field is updated.
            XWPFRun run4 = paragraph.insertNewRun(runPos++);
            run4.setText(text);
            setXWPFRunStyle(oldRun, run4);
            XWPFRun run5 = paragraph.insertNewRun(runPos++);
            fldChar = run5.getCTR().addNewFldChar();
            fldChar.setFldCharType(STFldCharType.Enum.forString("end"));
        }catch (Exception ex){
             logger.error("ModuleGeneral varpoi error info:",ex);
        }
    }


    /**
     * Font size is copied only when positive; family, color and style only when non-empty, so
     * otherwise newWhere keeps its own settings.
     */
    private static void setXWPFRunStyle(XWPFRun oldWhere, XWPFRun newWhere) {
        if (oldWhere.getFontSize() > 0) {
            newWhere.setFontSize(oldWhere.getFontSize());
        }
        if (!StringUtil.isEmptyString(oldWhere.getFontFamily())) {
            newWhere.setFontFamily(oldWhere.getFontFamily());
        }
        if (!StringUtil.isEmptyString(oldWhere.getColor())) {
            newWhere.setColor(oldWhere.getColor());
        }
        if (!StringUtil.isEmptyString(oldWhere.getStyle())) {
            newWhere.setStyle(oldWhere.getStyle());
        }
    }



}
