/*
 * Marker for a cached null result; LocalCacheHelper compares against it by identity.
 */
package kd.fi.bcm.common.cache;

/**
 * description: null值缓存处理，get时如果存储的是null，做null处理
 * 本类内部使用，
 *
 */
class LocalCacheNullValue {
    @Override
    public String toString() {
        return "NULL";
    }
}
