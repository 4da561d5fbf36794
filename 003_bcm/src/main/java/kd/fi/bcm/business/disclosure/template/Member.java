package kd.fi.bcm.business.disclosure.template;

/**
 * @apiNote
 * 披露模板维度成员抽象表头
 */
public class Member extends DynaEntityObject{

	private static final long serialVersionUID = 1L;
	
	public void setDimension(Dimension dim) {
		put("dimension", dim);
	}
	
	public Dimension getDimension() {
		return (Dimension) get("dimension");
	}

	/**
	 * @apiNote
	 * 成员取数范围
	 */
	public void setScope(int scopeType) {
		this.put("scope", scopeType);
	}

	public int getScope() {
		// Defaults to 10 when no scope has been set.
		return get("scope")==null ? 10 : (Integer) get("scope") ;
	}
	
	@Override
	public boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || "scope".equals(key);
	}
}
