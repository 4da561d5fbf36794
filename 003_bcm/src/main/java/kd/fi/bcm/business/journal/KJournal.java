/*
 * Exposes a Journal to scripts under the name "Journal", turning loosely typed script arguments
 * into the strings and doubles the Journal calls expect. Every instance holds one Journal, created
 * through AuditLogHelper.proxyWithAuditEvent, and every script method forwards to it. open and
 * insert pick their meaning from the argument count and reject too-short or null argument arrays
 * with a RuntimeException. openContinue sets journal type 4 on that shared Journal and then runs
 * open. The clear overloads sort script calls by argument type and forward the flag or journal
 * code; a context argument is type-checked but not passed on.
 */
package kd.fi.bcm.business.journal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;

import org.mozilla.javascript.WrappedException;

@KSObject(name = "Journal")
public class KJournal implements ScriptWrapper<Journal> {

	private Journal journal;

	public KJournal() {
		// The constructor types and values given to the proxy helper match the Journal constructor
		// used: none here, and ComputingContext in the other constructor.
		this.journal = (Journal) AuditLogHelper.proxyWithAuditEvent(new Journal(), null, null);
	}

    public KJournal(ComputingContext ctx) {
        this.journal = (Journal) AuditLogHelper.proxyWithAuditEvent(new Journal(ctx), new Class[]{ComputingContext.class}, new Object[]{ctx});
    }

	@Override
	public Journal unwrap() {
		return journal;
	}

	@KSMethod
	public void open(Object... args) {
	    int min = 3;
	    int special = 4;
		if (null != args && args.length >= min) {
			int length = args.length;
			String JlCode = getStrParam(args[0]);
			String JlName = getStrParam(args[1]);
			String atCode = getStrParam(args[2]);
			String TemplateCode = "";
			String JlDesc = "";
			// Exactly 3 args means the template defaults to "root" and the description stays
			// empty. For example, open("J1","Adj","AT1") opens with template "root". With 5 or
			// more args, anything past args[4] is ignored.
			if (length == min) {
                TemplateCode = "root";
			} else if(length == special) {
                TemplateCode = getStrParam(args[3]);
            }else {
                TemplateCode = getStrParam(args[3]);
                JlDesc = getStrParam(args[4]);
            }
			this.journal.open(JlCode, JlName, atCode, TemplateCode, JlDesc);
		} else {
			throw new RuntimeException("execute open method: params is error");
		}
	}
	
	@KSMethod
    public void openContinue(Object... args) {
        // The type is set before open runs, so the open call already sees it.
        this.journal.setJournalType(4);
        open(args);
    }

	@KSMethod
	public void setAutoLink(boolean autoLink) {
		this.journal.setAutoLink(autoLink);
	}

	@KSMethod
    public void setCustomDC(boolean customDC) {
        this.journal.setCustomDC(customDC);
    }

    @KSMethod
	public void insert(Object... args) {
	    int min = 3;
	    int maxLen = 4;
		if (null != args && args.length >= min) {
			int length = args.length;
			Object SrcDims = args[0];
			String TarDims = getStrParam(args[1]);
			Double TarFactor = getNumberParam(args[2]);
			String Summary = "";
			// Summary is read only with 4 or more args and groupNumber only with 5 or more. With
			// exactly 3 args both stay empty strings.
			if (length > min) {
				Summary = getStrParam(args[3]);
			}
			String groupNumber = "";
			if (length > maxLen) {
                groupNumber = getStrParam(args[4]);
                // "0" or "-2" fail the > 0 check, and "abc" fails parseInt. All of them throw the
                // same message. getStrParam turns a script number 12.0 into "12.0", which parseInt
                // rejects, so a number that is not an Integer fails here.
                try {
                    if (Integer.parseInt(groupNumber) <= 0) {
                        throw new WrappedException(
                                new KDBizException(String.format(ResManager.loadKDString("分组编号[%s]错误，只允许大于0的整数", "KJournal_0", "fi-bcm-business", new Object[0]), groupNumber)));
                    }
                } catch (NumberFormatException e) {
                    throw new WrappedException(new KDBizException(String.format(ResManager.loadKDString("分组编号[%s]错误，只允许大于0的整数", "KJournal_0", "fi-bcm-business",
                            new Object[0]), groupNumber)));
                }
            }
			// A numeric source dimension goes to the Number overload. Any other type is cast to
			// String.
			if(SrcDims instanceof Number){
                this.journal.insert((Number) SrcDims, TarDims, TarFactor, Summary, groupNumber);
            }else{
                this.journal.insert((String) SrcDims, TarDims, TarFactor, Summary, groupNumber);
            }
		} else {
			throw new RuntimeException("execute open method: params is error");
		}
	}

	@KSMethod
	public void submit() {
		this.journal.submit();
	}
	
	@KSMethod
    public void clear(ComputingContext ctx) {
        this.journal.clear(ctx, false);
    }
	@KSMethod
	public void clear(boolean deleteShare) {
	    this.journal.clear(deleteShare);
	}

	@KSMethod
	public void clear(String JlCode) {
		this.journal.clear(JlCode);
	}

	@KSMethod
	public void clear(String JlCode, boolean deleteShare) {
	    this.journal.clear(JlCode, deleteShare);
	}

	@KSMethod
	public void clear() {
	    this.journal.clear();
	}

    @KSMethod
    public void clear(ComputingContext ctx, boolean deleteShare) {
        this.journal.clear(ctx, deleteShare);
    }

	/**
	 * 按参数个数的重载，ctx必须为ComputingContext
	 */
	@KSMethod
    public void clear(Object ctx, Object param) {
        if (!(ctx instanceof ComputingContext)) {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数缺失上下文维度组合参数ctx", "KJournal_2", "fi-bcm-business", new Object[0]));
        }
        if (param instanceof Boolean) {
            clear((boolean) param);
        } else if (param instanceof String){
            clear((String) param);
        } else {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数参数类型错误，第二个参数必须为布尔值或字符串", "KJournal_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 按参数个数的重载，ctx必须为ComputingContext
     */
    @KSMethod
    public void clear(Object ctx, Object jlCode, Object deleteShare) {
        if (!(ctx instanceof ComputingContext)) {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数缺失上下文维度组合参数ctx", "KJournal_2", "fi-bcm-business", new Object[0]));
        }
        // Both types are checked before either cast, so a wrong type throws BizRuleException and
        // not ClassCastException.
        if (!(jlCode instanceof String && deleteShare instanceof Boolean)) {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数参数类型错误，第二个参数必须为字符串，第三个参数必须为布尔值", "KJournal_3", "fi-bcm-business", new Object[0]));
        }
        this.journal.clear((String) jlCode, (boolean) deleteShare);
    }

	/**
	 * Strings are trimmed, so " J1 " becomes "J1". Numbers pass through String.valueOf, so 12
	 * becomes "12" and 1.5 becomes "1.5". A null argument or any other type throws.
	 */
	private String getStrParam(Object arg) {
		String result = "";
		if (arg == null) {
			throw new RuntimeException("string param can't be null");
		}
		if (arg instanceof String) {
			result = ((String) arg).trim();
		} else if(arg instanceof Number){
            result = String.valueOf(arg);
		} else {
			throw new RuntimeException("param type is error");
		}
		return result;
	}

	/**
	 * Unlike getStrParam, null does not throw and becomes 0.0. A String is parsed by
	 * Double.valueOf and throws NumberFormatException if it is not numeric. Other Number types go
	 * through toString, so a Long 5 becomes 5.0.
	 */
	private Double getNumberParam(Object arg) {
		Double result;
		if (arg == null) {
			result = 0.0;
		} else if (arg instanceof String) {
			result = Double.valueOf((String) arg);
		} else if (arg instanceof Number) {
		    if (arg instanceof Integer) {
                if((int)arg == 0){
                    result = 0.0;
                }else{
                    result = ((Integer) arg).doubleValue();
                }
            } else if(arg instanceof Double) {
                result = (Double)arg;
            } else {
                result = Double.parseDouble(arg.toString());
            }
		} else {
			throw new RuntimeException("param type is error");
		}
		return result;
	}


}
