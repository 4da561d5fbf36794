/*
 * Exposes the open-API callback endpoints under "wps" that an online WPS editor calls to read file
 * metadata, look up users, report collaborators and save new file content. Handlers log, delegate
 * to WpsFileServiceHelper, and wrap every outcome in CustomApiResult.success. Errors are carried
 * in the DTO, through failEx or fail, rather than in the API status. The file-info and save
 * handlers call checkSignature before touching the file. The class holds no instance state.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsGetFileResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsGetUserResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsSaveFileInput;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsSaveFileResult;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * description: WPS在线编辑回调
 *
 */
@ApiController(value = "wps", desc = "WPS在线文档回调")
@ApiMapping(value = "wps")
public class WpsApiPlugin implements Serializable {
    private static final Log log = LogFactory.getLog(WpsApiPlugin.class);

    @ApiGetMapping(value = "/v1/3rd/file/info", desc = "获取文件元数据")
    public CustomApiResult<WpsGetFileResult> getFileInfo(@ApiParam("_w_fileid") String _w_fileid, @ApiParam("_w_signature") String _w_signature, @ApiParam("_w_permission") String _w_permission) {
        log.info("WpsController.getFileInfo.begin w_fileid:" + _w_fileid);
        try {
            WpsFileServiceHelper.checkSignature(_w_fileid, _w_signature);
            WpsGetFileResult result = WpsFileServiceHelper.fileInfo(_w_fileid, _w_permission);
            log.info("WpsController.getFileInfo.end success result:" + JSON.toJSONString(result));
            return CustomApiResult.success(result);
        } catch (Exception ex) {
            log.error("WpsController.getFileInfo.end error w_fileid:" + _w_fileid, ex);
            return CustomApiResult.success(WpsGetFileResult.failEx("getFileInfo error"));
        }
    }

    @ApiPostMapping(value = "/v1/3rd/user/info", desc = "获取用户信息")
    public CustomApiResult<WpsGetUserResult> getUserInfo(@ApiParam("ids") List<String> ids) {
        log.info("WpsController.getUserInfo.begin userIds:" + JSONObject.toJSONString(ids));
        try {
            WpsGetUserResult result = WpsFileServiceHelper.userInfo(ids);
            log.info("WpsController.getUserInfo.end success result:" + JSON.toJSONString(result));
            return CustomApiResult.success(result);
        } catch (Exception ex) {
            log.error("WpsController.getUserInfo.end error userIds:" + JSONObject.toJSONString(ids), ex);
            return CustomApiResult.success(WpsGetUserResult.failEx("getUserInfo error"));
        }
    }

    @ApiPostMapping(value = "/v1/3rd/file/online", desc = "通知此文件目前有哪些人正在协作")
    public CustomApiResult<WpsResult> online(@ApiParam("ids") List<String> ids) {
        log.info("WpsController.online userIds:" + (ids == null ? "null" : JSONObject.toJSONString(ids)));
        return CustomApiResult.success(WpsResult.success());
    }

    @ApiPostMapping(value = "/v1/3rd/file/save", desc = "上传文件新版本")
    public CustomApiResult<WpsSaveFileResult> fileSave(@ApiParam("request") WpsSaveFileInput file, @ApiParam("_w_signature") String _w_signature) {
        // A missing request body is answered with a failure result before any signature check.
        if (file == null) {
            log.info("WpsController.fileSave begin:file is empty");
            return CustomApiResult.success(WpsSaveFileResult.failEx("file is empty"));
        }
        // Declared outside the try so the catch can log it. It is still empty if the failure
        // happens before the id is derived.
        String w_fileid = "";
        try {
            String fileName = file.getFileName();
            if (StringUtil.isEmptyString(fileName)) {
                log.info("WpsController.fileSave begin:fileName is empty");
                return CustomApiResult.success(WpsSaveFileResult.failEx("fileName is empty"));
            }

            w_fileid = fileName;
            // The file id is the name up to its first dot, for example "12345.docx" gives "12345"
            // and "a.b.docx" gives "a". A name with no dot, or starting with a dot, is kept whole.
            if (fileName.indexOf(".") > 0) {
                w_fileid = fileName.substring(0, fileName.indexOf("."));
            }
            log.info("WpsController.fileSave begin w_fileid:" + w_fileid);
            // The signature is checked against the derived id, not the full file name. The bytes
            // are saved only if the check passes.
            WpsFileServiceHelper.checkSignature(w_fileid, _w_signature);
            byte[] fileData = file.getFileData();
            WpsSaveFileResult result = WpsFileServiceHelper.fileSave(fileData, w_fileid);
            log.info("WpsController.fileSave.end success result:" + JSON.toJSONString(result));
            return CustomApiResult.success(result);
        } catch (Exception ex) {
            log.error("WpsController.fileSave.end error w_fileid:" + w_fileid, ex);
            return CustomApiResult.success(WpsSaveFileResult.failEx("fileSave error"));
        }
    }

    @ApiGetMapping(value = "/v1/3rd/file/version/", desc = "获取特定版本的文件信息")
    public CustomApiResult<WpsResult> getFileInfoByVersion() {
        log.info("WpsController.getFileInfoByVersion begin");
        return CustomApiResult.success(WpsResult.fail("Not Implements"));
    }

    @ApiPostMapping(value = "/v1/3rd/file/rename", desc = "用户在H5页面修改了文件名后，把新的文件名上传到服务端保存")
    public CustomApiResult<WpsResult> rename(@ApiParam("_w_fileid") String _w_fileid, @ApiParam("name") String name) {
        log.info("WpsController.rename.begin w_fileid:" + _w_fileid + ",name:" + name);
        return CustomApiResult.success(WpsResult.fail("Not Implements"));
    }

    @ApiPostMapping(value = "/v1/3rd/file/history", desc = "获取所有历史版本文件信息")
    public CustomApiResult<JSONObject> getFileHistory(@ApiParam("id") String id, @ApiParam("offset") int offset, @ApiParam("count") int count) {
        log.info("WpsController.getFileHistory begin id:" + id + ",offset:" + offset + " count:" + count);
        // Converts a success WpsResult into a JSONObject and adds an empty "histories" list. The
        // id, offset and count are only logged.
        JSONObject result = (JSONObject) JSONObject.toJSON(WpsResult.success());
        result.put("histories", new ArrayList(2));
        return CustomApiResult.success(result);
    }

    @ApiPostMapping(value = "/v1/3rd/file/new", desc = "新建文件")
    public CustomApiResult<WpsResult> fileNew() {
        log.info("WpsController.fileNew begin");
        return CustomApiResult.success(WpsResult.fail("Not Implements"));
    }

    @ApiPostMapping(value = "/v1/3rd/onnotify", desc = "开关闭文件回调通知")
    public CustomApiResult<WpsResult> onNotify() {
        log.info("WpsController.onNotify begin");
        return CustomApiResult.success(WpsResult.fail("Not Implements"));
    }
}
