package kd.fi.bcm.common.util;

/**
 * 标记支持Gzip的接口
 */
public interface ISupportGZip {
	/**
	 * 标记压缩的字符串
	 */
	String MAGIC_FLAG = "#gzip#";
}
