/*
 * ecode returns null for null and otherwise the result of StringUtils.stringToMD5; dcode always
 * throws UnsupportedOperationException, so an encoded key can be compared but never turned back
 * into the input.
 */
package kd.fi.bcm.common.encrypt;

import kd.fi.bcm.fel.common.StringUtils;

/**
 * One-way encoding into a fixed-length key (MD5 hex), used for lock keys; it cannot be decoded.
 */
class Encrypt_Five implements Encrypt {
    @Override
    public String ecode(String str) {
        return str == null ? null : StringUtils.stringToMD5(str);
    }

    @Override
    public String dcode(String str) {
        throw new UnsupportedOperationException("one-way encoding cannot be decoded");
    }
}
