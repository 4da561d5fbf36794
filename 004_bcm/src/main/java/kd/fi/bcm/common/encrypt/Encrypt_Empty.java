/*
 * Pass-through Encrypt: both encoding and decoding return the input unchanged.
 */
package kd.fi.bcm.common.encrypt;

class Encrypt_Empty implements Encrypt {
    @Override
    public String ecode(String str) {
        return str;
    }

    @Override
    public String dcode(String str) {
        return str;
    }
}
