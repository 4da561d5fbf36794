/*
 * Prints a function call as the name followed by the parameters in brackets, separated by a comma
 * and a space; parameters [a, an empty argument] give F(a, ). Because the class is Functional,
 * encoding replaces the whole call with one code and never visits the parameters.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * 公式的函数表达式
 *
 */
public class FunctionExpr extends Expression implements Functional {

	private String funcionName;
	
	private List<Object> parameters;

	public String getFuncionName() {
		return funcionName;
	}

	public void setFuncionName(String funcionName) {
		this.funcionName = funcionName;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}

	public FunctionExpr(String name) {
		funcionName = name;
		parameters = new ArrayList<Object>(3);
	}

	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		// A value-output format takes over the node entirely, so the before and after hooks are
		// skipped.
		if (c != null && c.isOutputValueExpress()) {
			c.outputValueOnNestExpress(this, buffer);
			return;
		}

		if (c != null)
			c.beforeOutput(this, buffer);

		buffer.append(funcionName);
		
		buffer.append('(');
		
		for(int i = 0; i < parameters.size(); i++){
			if ( i > 0 )
				buffer.append(',').append(' ');
			
			// Every parameter must be an Expression, or this cast throws ClassCastException.
			Expression e = (Expression)parameters.get(i);
			e.output(buffer,c);
		}
		
		buffer.append(')');

		if (c != null)
			c.afterOutput(this, buffer);
	}
}
