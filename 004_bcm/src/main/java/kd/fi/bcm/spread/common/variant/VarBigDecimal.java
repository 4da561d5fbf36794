/*
 * Binary arithmetic for a Variant whose left operand holds a BigDecimal; numeric results are
 * stored in result with type code 10. Each arithmetic method first returns without touching result
 * when the right operand's type code is BadReference (512) or above. It then rejects type codes
 * 14, 16 and 17 with BadValue, and otherwise converts the right operand with toBigDecimal. The
 * logical operations and, or and xor always throw BadValue.
 */
package kd.fi.bcm.spread.common.variant;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

class VarBigDecimal extends VarBase{
	
	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		int vt =right.getVt();
	    if(vt>=ExprErr.BadReference){
		    return;
	    }
		switch ((byte) vt){
	        // For a right operand of type 11, both sides are tried as numbers through isNumeric,
	        // which fills vleft and vright; if either side fails, the result is type 11 text made
	        // of left's text followed by right's string.
	        case 11:
	            Variant vleft = new Variant();
	            Variant vright = new Variant();
	            if (left.isNumeric(vleft) && right.isNumeric(vright)) {
					result.setVariant(vleft.add(vright));
				} else {
					result.setObject(left.toString().concat((String) right.getValue()), 11);
				}
	        	break;
	        case 14:
	        	// goError always throws, so these cases never fall through into default.
	        	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 16 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 17 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
	        default:
	        	// left.getValue() must be a BigDecimal; any other value throws ClassCastException.
	        	result.setObject(((BigDecimal)left.getValue()).add(right.toBigDecimal()),10);
				break;
         }	
		
	}
	
	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		int vt =right.getVt();
	    if(vt>=ExprErr.BadReference){
		    return;
	    }
		switch ((byte) vt){
	        case 14:
	        	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 16 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 17 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));		       
	        default:
	        	result.setObject(((BigDecimal)left.getValue()).subtract(right.toBigDecimal()),10);
				break;
         }	
	}
	
	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		int vt =right.getVt();
	    if(vt>=ExprErr.BadReference){
		    return;
	    }
		switch ((byte) vt){
	        case 14:
	        	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 16 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 17 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));		       
	        default:
	        	 result.setObject(((BigDecimal)left.getValue()).multiply(right.toBigDecimal()),10);
				break;
         }
		
		
	}
	
	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		int vt =right.getVt();
	    if(vt>=ExprErr.BadReference){
		    return;
	    }
		switch ((byte) vt){
	        case 14:
	        	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 16 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		    case 17 :
		    	ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));		       
	        default:
	        	BigDecimal r = right.toBigDecimal();
				// signum finds a zero at any scale, so 0.00 also reports Div0 instead of reaching
				// divide.
				if(r.signum()==0) {
					ExprErr.goError(ExprErr.Div0, null);
				}
	        	BigDecimal dividend = (BigDecimal)  left.getValue();
	        	BigDecimal divisor = right.toBigDecimal() ;
	        	// Quotients keep 16 decimal places, rounded half up: 2 / 3 gives
	        	// 0.6666666666666667 and 1 / 4 gives 0.2500000000000000.
	        	result.setObject(dividend.divide(divisor, 16,BigDecimal.ROUND_HALF_UP),10);
				break;
         }
		
		
	}
	
	
	/**
	 * Done in double, so it loses BigDecimal precision. A zero divisor reports Div0,
	 * and an error-typed right operand leaves result untouched.
	 */
	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if(right.getVt()>=ExprErr.BadReference){
			return;
		}
		double d = right.doubleValue();
		if(d==0) {
			ExprErr.goError(ExprErr.Div0, null);
		}
		// Java's % keeps the dividend's sign: 7.5 % 2 is 1.5 and -7 % 3 is -1.0.
		double db = left.doubleValue() % d;
		// BigDecimal.valueOf uses the double's shortest string form, so 1.5 stays 1.5 rather than
		// becoming a long binary expansion.
		result.setObject(BigDecimal.valueOf(db),10);
		
	}
	
	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
		
	}
	
	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
	}
	
	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(ExprErr.BadValue,ResManager.loadKDString("不支持该数据类型运算","Variant_2","fi-bcm-common",new Object[0]));
	}
}
