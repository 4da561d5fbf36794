/*
 * Runs SQL typed into a code editor against a database route chosen from a dropdown. The text is
 * split on ";" and each statement is numbered from 1. A select statement is not executed here: it
 * is handed to a new result tab through the shared tab manager. Other statements reach the
 * database only when DML is switched on and they start with a known keyword. Each outcome is
 * written to the information text area, newest first.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.UnitTestUtil;

public class SqlQueryPlugin extends MainQueryPlugin implements ClickListener {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MainQueryPlugin.class);
    private static final String BR = "\r\n";
    private static final String INFOMATION_TEXTAREA = "infomationtextarea";
    private static final String TEXT_DBROUTE = "dbroute";
    private static final String TEXTAREA_SQLAREA = "codeeditap";
    
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新增时，根据租户ID给数据库路由下拉设值
        ComboEdit dbCombo = this.getView().getControl(TEXT_DBROUTE);
        // Fills the route dropdown with the account's database instances, each shown by name and
        // keyed by number. If listing throws, the dropdown keeps its designed items.
        try {
            List<DBObject> dbInstanceList = LoginMCService.create()
                    .getDbInstanceList(RequestContext.get().getAccountId());
            if(dbInstanceList != null) {
                List<ComboItem> list = new ArrayList<ComboItem>(dbInstanceList.size());
                for (Iterator iterator = dbInstanceList.iterator(); iterator.hasNext();) {
                    DBObject dbObject = (DBObject) iterator.next();
                    ComboItem item = new ComboItem(new LocaleString(dbObject.getName()), dbObject.getNumber());
                    list.add(item);
                }
                dbCombo.setComboItems(list);
            }
        } catch (Exception e1) {
        }
        // The route is set to "fi" whether or not the list loaded.
        getModel().setValue(TEXT_DBROUTE, "fi");// 默认是fi
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the ones `click` dispatches on.
        this.addClickListeners("btn_execute_first", "btn_execute_all", "btn_reset1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_execute_first":
                // Runs only the first statement; "btn_execute_all" runs them all in order.
                execute(false);
                break;
            case "btn_execute_all":
                execute(true);
                break;
            case "btn_reset1":
                this.resetSqlPage();
                break;
        }
    }

    @Override
    protected void resetSqlPage() {
        // Clears the message log and the editor before the base reset clears the SQL results and
        // re-caches the manager.
        this.setValue(INFOMATION_TEXTAREA, "");
        CodeEdit edit = (CodeEdit) this.getView().getControl(TEXTAREA_SQLAREA);
        edit.setText(null);
        super.resetSqlPage();
    }

    @Override
    void setMsg(String text) {
        
    }
    
    private void execute(boolean colmn) {
        CodeEdit edit = (CodeEdit) this.getView().getControl(TEXTAREA_SQLAREA);
        // Java's split drops trailing empty pieces, so "select 1;" gives one statement. "select
        // 1;;select 2" gives an empty second piece, which stops the loop before the third.
        String[] sqls = String.valueOf(edit.getText()).split(";");
        // In a unit-test view the statements come from the "sqlarea" field instead of the editor.
        if (UnitTestUtil.checkUnitTestView(this.getView())) {
            sqls = String.valueOf(this.getModel().getValue("sqlarea")).split(";");
        }
        this.getQueryDataTabManger().resetSqlExecute(this.getView());
        for (int i = 0; i < sqls.length; i++) {
            // The index passed on is 1-based, as the user sees it.
            String sql = replaceBlank(sqls[i].trim());
            if (StringUtils.isEmpty(sql)) {
                this.setMsg(i + 1, false, null,
                        ResManager.loadKDString("请输入sql语句。", "SqlQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
                // An empty statement ends the run, so nothing after it is executed.
                break;
            }
            executeSql(i + 1, sql);
            if (!colmn) {
                break;
            }
        }
        // The manager is cached after the loop so the tabs added by `executeSql` survive, and then
        // the last tab added is shown.
        this.cacheQueryDataTabManger();
        Tab tab = this.getView().getControl("resulttab");
        tab.activeTab(this.getQueryDataTabManger().getLastTabKey());
    }
    
	private static String replaceBlank(String text) {

		String dest = "";

		if (text != null) {

			// Turns tabs, carriage returns and line feeds each into one space, so "select\n*"
			// becomes "select *" and matches the "select " check. A null input gives an empty
			// string.
			Pattern p = Pattern.compile("\t|\r|\n");

			Matcher m = p.matcher(text);

			dest = m.replaceAll(" ");

		}

		return dest;

	}
    
    private void executeSql(int index, String sql) {
        // Lower-cased with `Locale.ENGLISH`, so "SELECT *" matches the prefix checks whatever the
        // server's locale is.
        String sqlCopy = sql.toLowerCase(Locale.ENGLISH);
        if (sqlCopy.startsWith("select ")) {
            // The tab key is the hash of a random UUID. The title carries the statement number,
            // and the chosen route and the SQL are passed as tab parameters.
            this.getQueryDataTabManger().addSqlQueryDataTabInfo(String.valueOf(UUID.randomUUID().hashCode()), 
                    String.format(ResManager.loadKDString("数据查询结果%s", "SqlQueryPlugin_1", "fi-bcm-formplugin", new Object[0]),index), 
                    new HashMap<String, Object>(){{put("dbRoute", getValue(TEXT_DBROUTE));put("sql", sql);}}).showTabView(getView());
            this.setMsg(index, true, sql, ResManager.loadKDString("，请点击对应查询详情页签", "SqlQueryPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Any other statement needs both the debug DML switch and the global "isSupportDML" flag;
        // without them it is reported as "only support select".
        if (!DebugServiceHelper.isDebugDML() || !ConfigServiceHelper.getGlobalBoolParam("isSupportDML")){
            this.setMsg(index, false, sql, "only support select");
            return;
        }
        if (!sqlCopy.startsWith("insert ") && !sqlCopy.startsWith("delete ") && !sqlCopy.startsWith("update ")&&!sqlCopy.startsWith("alter ")&&!sqlCopy.startsWith("drop ")&&!sqlCopy.startsWith("create ")&&!sqlCopy.startsWith("/*dialect*/")) {
            this.setMsg(index, false, sql, ResManager.loadKDString("不能识别的语句", "SqlQueryPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.execute(index, new DBRoute((String) getValue(TEXT_DBROUTE)), sql);
    }

    private void execute(int index, DBRoute rout, String sql) {
        // Any Throwable is recorded as a failure instead of being thrown, so an execute-all run
        // moves on to the next statement.
        try {
            DB.execute(rout, sql);
            this.setMsg(index, true, sql, "");
        } catch (Throwable ex) {
            this.setMsg(index, false, sql, ex);
        }
    }

    private void setMsg(int index, boolean isSucess, String sql, Object msg) {
        String oldValue = (String) this.getView().getModel().getValue(INFOMATION_TEXTAREA);
        // A Throwable is reduced to its message; other values are taken as text. The numbered line
        // is placed above the older text, so the newest result appears first.
        msg = index + ". " + (msg instanceof Throwable ? getErrorMessage((Throwable) msg, sql) : appendMessage(isSucess, sql, (String) msg));
        this.getView().getModel().setValue(INFOMATION_TEXTAREA, msg + BR + oldValue);
    }

    private String getErrorMessage(Throwable ex, String sql) {
        return appendMessage(false, sql, ex.getMessage());
    }

    private String appendMessage(boolean isSucess, String sql, String Message) {
        // On success the message is appended to the success text; it is empty for DML and a tab
        // hint for selects. On failure the SQL and the reason fill the failure template.
        return isSucess ? 
                ResManager.loadKDString("执行成功", "SqlQueryPlugin_4", "fi-bcm-formplugin", new Object[0]) + Message
                : String.format(
                        ResManager.loadKDString("执行失败: [%1$s]，错误原因：%2$s", "SqlQueryPlugin_6", "fi-bcm-formplugin", new Object[0]), sql, Message);
    }
}
