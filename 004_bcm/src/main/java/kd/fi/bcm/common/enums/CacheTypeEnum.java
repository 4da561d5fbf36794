package kd.fi.bcm.common.enums;

/**
 * 缓存类型枚举
 */
public enum CacheTypeEnum {
    // 维度成员数据缓存
    DimMemberCache,
    // 模板模型读取结果数据缓存
    TemplateModelReadCache,
    // 临时存储信息的缓存
    TemporaryCache,
    // 公共缓存
    CommonCache,
    // 业务状态信息缓存
    BizStatusCache,
    // 所有缓存
    All
    ;
}
