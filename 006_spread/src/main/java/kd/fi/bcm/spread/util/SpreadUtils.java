/*
 * Converts between spreadsheet JSON and Excel or PDF bytes with the GrapeCity Documents for Excel
 * `Workbook`, and adds a line-reading stream helper. The static initializer reads two encrypted
 * license strings from a classpath resource, AES-decrypts them and installs the deploy license.
 * `getWorkbook()` reinstalls the deploy license before each new `Workbook`, and every conversion
 * here builds its workbook through it. Zipped inputs are Base64 text turned into bytes as
 * ISO-8859-1, then GZIP-uncompressed before they are parsed. Results come back as in-memory byte
 * arrays or streams.
 */
package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.IWorksheets;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class SpreadUtils {


    /**
     * ISO-8859-1 maps each character 0–255 to exactly one byte, so Base64 text becomes bytes
     * one-for-one.
     */
    public static final String ISO_8859_1 = "ISO-8859-1";
    /**
     * Decrypted once at class load and installed only when `SetLicenseKey(true)` is called.
     */
    private static final String dev_license;
    private static final String deploy_license;
    protected static WatchLogger logger;

    static {
        // If either key is absent, `get(...)` returns null and `toString()` throws
        // NullPointerException, which fails class initialization and leaves the class unusable.
        String res = ResourcesLoaderUtil.getStringFromResources("spread/license.json");
        JSONObject object = JSON.parseObject(res);
        String dev_licensestr = object.get("dev_license").toString();
        String deploy_licensestr = object.get("deploy_license").toString();
        dev_license = EncrypterFactory.getAesEncrypter().decrypt(dev_licensestr);
        deploy_license = EncrypterFactory.getAesEncrypter().decrypt(deploy_licensestr);
        logger=BcmLogFactory.getWatchLogInstance(SpreadUtils.class);
        // Installing the deploy license at load time means workbooks are licensed even before the
        // first `getWorkbook()` call.
        SetLicenseKey(false);
    }

    /**
     * The key is set on the `Workbook` class, not on an instance, so a dev key set here stays in
     * force only until the next `getWorkbook()` sets the deploy key again.
     */
    public static void SetLicenseKey(boolean isDev) {
        if (isDev){
            Workbook.SetLicenseKey(dev_license);
        }else{
            Workbook.SetLicenseKey(deploy_license);
        }

    }

    /**
     * Decoding runs chars → ISO-8859-1 bytes → Base64 decode → GZIP uncompress → UTF-8 string →
     * `transJson2Excel`.
     */
    public static byte[] transZippedJson2Excel(String zippedJson) {
        try {
            byte[]bs= zippedJson.getBytes(ISO_8859_1);
            // The unzipped bytes are decoded as UTF-8.
            String ssjson=new String(GZIPUtils.uncompress(Base64.getDecoder().decode(bs)), StandardCharsets.UTF_8);
            return transJson2Excel(ssjson);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @SDKMark(description = "")
    public static byte[] transJson2Excel(String ssjson) {

        // `OrderedField` keeps the JSON key order, so sheets keep their order when the map is
        // serialized again with `toString()`.
        Map<String, Object> sps = JSON.parseObject(ssjson, Feature.OrderedField);

        if (sps.containsKey("sheets")) {

            // A null sheet value is skipped below, but a value that is not a JSON object throws
            // ClassCastException at this cast.
            JSONObject sheets = (JSONObject) sps.get("sheets");
            for (Map.Entry<String, Object> en : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) en.getValue();
                // Only `rowFilter` and `printInfo` are stripped from each sheet before loading;
                // all other sheet settings pass through.
                if (null != sheet && sheet.containsKey("rowFilter")) {
                    sheet.remove("rowFilter");
                }
                if (null != sheet && sheet.containsKey("printInfo")) {
                    sheet.remove("printInfo");
                }

            }
        }
        // This overload turns calculation off, so formulas are not recalculated on load.
        Workbook workbook = getWorkbook(sps.toString());

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        workbook.save(os);
        return os.toByteArray();
    }

    /**
     * 输入zippedBase64String格式的excel数据，输出spread json.
     * @param zippedBase64String
     * @return
     */
    public static String transZippedBase64StringExcel2Json(String zippedBase64String) {

        // The empty array is only a placeholder and is overwritten on success.
        byte[] bs=new byte[0];
        try {
            bs = zippedBase64String.getBytes(ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        byte[] uncompressedData=GZIPUtils.uncompress(Base64.getDecoder().decode(bs));

        return transExcel2Json( uncompressedData);
    }
    
    
    /**
     * Opens the bytes as an Excel file and returns the library's JSON for the whole workbook.
     * Closing a `ByteArrayInputStream` has no effect; an exception from it is wrapped anyway.
     */
    public static String transExcel2Json( byte[] data) {
    	ByteArrayInputStream is =new ByteArrayInputStream(data);
		Workbook workbook=getWorkbook();
		workbook.open(is);
		try {
			is.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		return workbook.toJson();
		
    }
    /**
     * 从json流中获取Excel
     * @param inStream
     * @return
     */
    public static byte[] fromJson(InputStream inStream) {
        // The caller's stream is not closed here. Closing the `ByteArrayOutputStream` has no
        // effect, so the empty catch loses nothing.
        Workbook workbook = getWorkbook();
        workbook.fromJson(inStream);
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            workbook.save(os);
            return os.toByteArray();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * get a workbook
     * @return
     */
    public static Workbook getWorkbook() {
        // Because the deploy key is reapplied on every call, an earlier `SetLicenseKey(true)` does
        // not carry over to workbooks created here.
        SetLicenseKey(false);
        Workbook workbook = new Workbook();
        return workbook;
    }
    
    /**
     * Exports to PDF after setting shrink-to-fit on the first sheet's used range. If that step
     * throws, for example when there is no first sheet, the error is logged and the export
     * continues.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(String json) {
    	Workbook workbook = getWorkbook();
    	workbook.fromJson(json);
    	 try{
         	workbook.getWorksheets().get(0).getUsedRange().setShrinkToFit(true);
         }catch (Exception e){
         	logger.error("setShrinkToFit falied");
         }
         ByteArrayOutputStream out=new ByteArrayOutputStream();
         workbook.save(out, SaveFileFormat.Pdf);
         return out;
    } 
    
    /**
     * Unlike the JSON overload above, this one skips shrink-to-fit and lets the caller pick the
     * format.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(String json, SaveFileFormat format) {
    	Workbook workbook = getWorkbook();
    	workbook.fromJson(json);
         ByteArrayOutputStream out=new ByteArrayOutputStream();
         workbook.save(out, format);
         return out;
    } 
    
    /**
     * Saves the caller's workbook as it is; nothing is loaded or changed first.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(Workbook workbook, SaveFileFormat format) {
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        workbook.save(out, format);
        return out;
   } 
    
    /**
     * Same steps as the PDF overload of `getByteArrayOutputStream(String)`, but the bytes are
     * wrapped as a stream for callers that need an `InputStream`.
     */
    public static InputStream getInputStream(String json) {
    	Workbook workbook = getWorkbook();
    	workbook.fromJson(json);
    	 try{
         	workbook.getWorksheets().get(0).getUsedRange().setShrinkToFit(true);
         }catch (Exception e){
         	logger.error("setShrinkToFit falied");
         }
         ByteArrayOutputStream out=new ByteArrayOutputStream();
         workbook.save(out, SaveFileFormat.Pdf);
         InputStream stream = new ByteArrayInputStream(out.toByteArray());
         return stream;
    } 
    
	/**
	 * No shrink-to-fit is applied here, and calculation stays on because
	 * `getWorkbook(InputStream)` does not disable it.
	 */
	public static ByteArrayOutputStream getByteArrayOutputStream(InputStream stream) {
		Workbook workbook = getWorkbook(stream);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.save(out, SaveFileFormat.Pdf);
		return out;
	}
	
	
	
	/**
	 * Unlike `getWorkbook(String)`, this overload leaves calculation on.
	 */
	public static Workbook getWorkbook(InputStream stream) {
		Workbook workbook = getWorkbook();
		workbook.fromJson(stream);
		return workbook;
	}
	
	/**
	 * Load json into a workbook with calculation disabled
	 * @param json
	 * @return
	 */
	public static Workbook getWorkbook(String json) {
    	Workbook workbook = getWorkbook();
    	// Calculation is switched off before `fromJson` runs.
    	workbook.setEnableCalculation(false);
    	workbook.fromJson(json);
    	return workbook;
	}
    
    /**
     * read stringBuffer by encode
     *
     * @param is is
     * @param code code
     * @return stringBuffer
     */
    public static String getStrFromInsByCode(InputStream is, Charset code) {
        // Each line gets "\n" appended, including the last, so "a\r\nb" becomes "a\nb\n". On a
        // read error the error is logged and whatever was read so far is returned. Closing the
        // reader also closes `is`.
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, code));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            	logger.error(e);
            }
        }
        return builder.toString();
    }
    
    /*
     * get the workbook json with the named sheet activated
     */
    public static String getExcelJson(String sheetName,String url) {
    	// Returns "" when no sheet name matches (the comparison ignores case), and a null
    	// `sheetName` throws NullPointerException. Only the first match is activated.
    	String jsonExcel = "";
    
        Workbook workbook = SpreadUtils.getWorkbook();
        // 打开附件中的excel文件
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The attachment stream is closed once the workbook has been opened.
        InputStream ins = fileService.getInputStream(url);        
        try {
            // The `finally` closes the stream even when `open` throws.
            workbook.open(ins);
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        //获取该文件里面的所有sheet
        IWorksheets sheets = workbook.getWorksheets();
        for(IWorksheet sheet : sheets){
            //激活名称匹配的sheet
            if (sheetName.equalsIgnoreCase(sheet.getName())){
                sheet.activate();
                // The whole workbook is serialized, not just the matched sheet; the only effect of
                // the match is which sheet is active.
                jsonExcel = workbook.toJson();
                break;
            }
        }
    	return jsonExcel;
    }


}
