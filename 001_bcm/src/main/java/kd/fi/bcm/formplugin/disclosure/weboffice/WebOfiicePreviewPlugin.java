/*
 * When new form data is created, opens the document named by the form's "url" custom parameter in
 * the webofficeap WebOffice control, expanded to a full attachment url. The menubar and toolbars
 * are shown and the title bar is hidden. Nothing opens when the parameter is empty.
 */
package kd.fi.bcm.formplugin.disclosure.weboffice;

import java.util.EventObject;

import kd.bos.form.control.WebOffice;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class WebOfiicePreviewPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String url = (String) this.getView().getFormShowParameter().getCustomParam("url");
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        webOffice.setMenubar(true);
        webOffice.setTitlebar(false);
        webOffice.setToolbars(true);
        if (StringUtils.isNotEmpty(url)) {
            webOffice.open(UrlService.getAttachmentFullUrl(url));
        }
    }

}
