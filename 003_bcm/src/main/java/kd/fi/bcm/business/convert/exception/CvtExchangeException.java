/*
 * Business exception for conversion failures that carries only a message, passed unchanged to
 * KDBizException.
 */
package kd.fi.bcm.business.convert.exception;

import kd.bos.exception.KDBizException;

/**
 * description: 表间转换抛出的业务异常
 */
public class CvtExchangeException extends KDBizException{
    private static final long serialVersionUID = 1L;

    public CvtExchangeException(String message) {
        super(message);
    }
}
