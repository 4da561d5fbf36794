/*
 * Unchecked exception whose toString yields only the localized message, without the usual
 * class-name prefix.
 */
package kd.fi.bcm.common.exception;

public class ScriptAnalyzeException extends RuntimeException{

    public ScriptAnalyzeException(String message){
        super(message);
    }

    @Override
    public String toString() {
       return this.getLocalizedMessage();
    }
}
