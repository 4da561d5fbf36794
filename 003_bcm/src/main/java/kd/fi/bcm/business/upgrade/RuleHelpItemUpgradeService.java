/*
 * Reloads rule help item content from the classpath resource bcm/bcm_rulehelperitem.xml into
 * t_bcm_rulehelperitem. Each child of the XML root supplies an fid and fcontent pair, which is
 * collected into a map. The rows are then updated in one batch inside a transaction, each stamped
 * with the current time, and super.upgrade() is returned.
 */
package kd.fi.bcm.business.upgrade;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RuleHelpItemUpgradeService extends BcmUpgradeService {

	
	@Override
	public Map<String, Object> upgrade() {
		Map<String, String> map = new HashMap<>();
		SAXReader reader = new SAXReader();
		// Any failure while configuring the reader, opening or parsing the resource, or reading a
		// row that lacks fid or fcontent, is rethrown as a KDBizException.
		try {
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream("bcm/bcm_rulehelperitem.xml");
			
			try (InputStream is = resourceAsStream) {
				Document document = reader.read(is);
				Element node = document.getRootElement();
				Iterator<Element> iter = node.elementIterator();
				while (iter.hasNext()) {
					Element row = iter.next();
					String id = row.element("fid").getText();
					String content = row.element("fcontent").getText();
					// A repeated fid keeps the content of its last row.
					map.put(id, content);
				}
			} 
		} catch (Exception e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
		if (map.size() > 0) {
			LongUtil.toLongList(map.keySet());
			SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
			updateSql.append("update t_bcm_rulehelperitem set fcontent = ?, fmodifydate = ? where fid = ?");
			List<Object[]> paremList = new ArrayList<>(map.size());
			for(Map.Entry<String, String> ent : map.entrySet()) {
				// Parameters follow the placeholder order: content, modification time, then the
				// fid converted to a long.
				paremList.add(new Object[]{ ent.getValue(), TimeServiceHelper.now(), LongUtil.toLong(ent.getKey()) });
			}

			if(!paremList.isEmpty()) {
			try(TXHandle tx = TX.required("RuleHelpItemUpgradeService")) {
				try {
					DB.executeBatch(BCMConstant.DBROUTE, updateSql.toString(), paremList);
				}catch(Exception e){
					// When the batch fails, the transaction is marked for rollback and the error
					// is logged, then a KDBizException carrying its message is thrown.
					tx.markRollback();
					log.error("insert rulehelpitem content error", e);
					throw new KDBizException(e.getMessage());
				}
			}
			}
		}
		return super.upgrade();
	}
	
}
