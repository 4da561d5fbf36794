/*
 * Default methods mixed into form plug-ins. A page layout object is serialized into the page cache
 * and rebuilt there for each control request, and commands travel between forms through sendMsg.
 * sendMsg resolves the receiver with findReceiverView, runs each DynamicPage plug-in of that view
 * either through a reflected method or through dealMsg, then afterDealMsg, and finally forwards
 * the target view's actions when the target is another view. The page pool is a JSON object of
 * pageId to formId held in a page cache; MainPage writes it and this code reads it.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 动态页面：运行时构建的页面布局（Page）存于页面缓存，控件按标识从中创建；
 * 页面间传递指令：接收者按表单标识在自身、父页面、页面池中查找。
 */
public interface DynamicPage {

    /**
     * Page cache key of the JSON page pool that MainPage fills.
     */
    String PAGE_POOL = "bcm_pagepool";
    String DYNAMIC_PAGE = "bcm_dynamicpage";

    default Page getPage(IFormView view) {
        String serial = view.getPageCache().get(DYNAMIC_PAGE);
        // An absent or empty entry means no dynamic page; the Page is rebuilt from its serialized
        // string on every call, so changes made to a returned Page last only if setPage stores it
        // again.
        return StringUtils.isEmpty(serial) ? null : (Page) ObjectSerialUtil.deSerializedBytes(serial);
    }

    default void setPage(IFormView view, Page page) {
        view.getPageCache().put(DYNAMIC_PAGE, page == null ? null : ObjectSerialUtil.toByteSerialized(page));
    }

    /** 动态页面上的控件按标识从缓存的页面创建 */
    default void getBcmControl(OnGetControlArgs e) {
        // Only an AbstractFormPlugin has a view whose cache can be read; any other implementer
        // leaves the event as it is.
        if (!(this instanceof AbstractFormPlugin)) {
            return;
        }
        IFormView view = ((AbstractFormPlugin) this).getView();
        Page page = getPage(view);
        Control control = page == null ? null : page.findControlBySign(view, e.getKey());
        // When the page has no control with that key, e keeps whatever control it already had.
        if (control != null) {
            e.setControl(control);
        }
    }

    /** The page cache of another page, such as the parent. */
    default IPageCache getPageCache(IFormView view) {
        // By default the view's own cache; overriding lets a page read another page's cache, such
        // as its parent's.
        return view.getPageCache();
    }

    /** 页面池：pageId -> formId */
    default Map<String, String> getPagePool(IPageCache pageCache) {
        // A null cache or an empty entry gives an empty map; each value is turned into text with
        // String.valueOf.
        String pool = pageCache == null ? null : pageCache.get(PAGE_POOL);
        Map<String, String> map = new LinkedHashMap<>(4);
        if (StringUtils.isNotEmpty(pool)) {
            JSON.parseObject(pool).forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }

    default void sendMsg(IFormView curview, CommandParam com) {
        IFormView target = findReceiverView(curview, com.getReceiver());
        // No receiver, or addCompletedReceiver returning false for the target's page id, ends the
        // send before any plug-in runs.
        if (target == null || !com.addCompletedReceiver(target.getPageId())) {
            return;
        }
        FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
        // 反射指令：接收页面执行与指令同名的方法（参数为指令参数），发出指令的页面自身不再执行
        boolean reflect = com.isReFlect() && !Objects.equals(target.getFormShowParameter().getFormId(), com.getSender());
        // Plug-ins run for a plain command, or for a reflective command whose target is not the
        // sender's form; a reflective command that lands on its sender runs nothing.
        if (proxy != null && (reflect || !com.isReFlect())) {
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if (plugin instanceof DynamicPage) {
                    // When a reflective command finds no matching method on a plug-in, that
                    // plug-in falls back to dealMsg; a plain command always uses dealMsg.
                    Method method = reflect ? findCommandMethod(plugin, com) : null;
                    if (method == null) {
                        ((DynamicPage) plugin).dealMsg(com);
                    } else {
                        try {
                            // The command's parameters are passed in list order as the method's
                            // arguments.
                            method.invoke(plugin, com.getParam().toArray());
                        } catch (InvocationTargetException e) {
                            // A runtime exception thrown by the invoked method surfaces unchanged;
                            // a checked one is wrapped in a KDException with the system error
                            // code.
                            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDException(e.getCause(), BosErrorCode.systemError);
                        } catch (IllegalAccessException e) {
                            throw new KDException(e, BosErrorCode.systemError);
                        }
                    }
                    ((DynamicPage) plugin).afterDealMsg(com);
                }
            }
        }
        // sendFormAction is called only for another view; the current view never passes itself.
        if (target != curview) {
            curview.sendFormAction(target);
        }
    }

    default IFormView findReceiverView(IFormView curview, String receiver) {
        // A null view, an empty receiver or the view's own form id all resolve to the current
        // view.
        if (curview == null || StringUtils.isEmpty(receiver) || receiver.equals(curview.getFormShowParameter().getFormId())) {
            return curview;
        }
        IFormView parent = curview.getParentView();
        if (parent != null && receiver.equals(parent.getFormShowParameter().getFormId())) {
            return parent;
        }
        // Searches the pool of the current view and then the parent's; the first entry whose form
        // id matches and whose page id still has a view wins, and null means no receiver.
        for (IFormView view : new IFormView[]{curview, parent}) {
            if (view == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : getPagePool(view.getPageCache()).entrySet()) {
                IFormView sub = receiver.equals(entry.getValue()) ? view.getView(entry.getKey()) : null;
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    default void dealMsg(CommandParam com) {
    }

    /** 指令执行完成后的处理 */
    default void afterDealMsg(CommandParam com) {
    }

    /** The plug-in's public method named as the command's operation, taking as many parameters as the command carries. */
    static Method findCommandMethod(IFormPlugin plugin, CommandParam com) {
        for (Method method : plugin.getClass().getMethods()) {
            // Parameter types are not compared: the first public method, inherited ones included,
            // with the operation's name and the parameter count is returned.
            if (method.getName().equals(com.getOperation()) && method.getParameterCount() == com.getParam().size()) {
                return method;
            }
        }
        return null;
    }
}
