/*
 * Lists the stage operations start, promote, commit and send back, each with a one-letter code, a
 * localized text and an item key; getEnumByCode resolves a code back to its constant.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum StageOpTypeEnum {

    /**
     * Codes and resource key suffixes do not follow declaration order: START is "A" with key
     * suffix 4, and BACK is "H".
     */
    START("A", new MultiLangEnumBridge("流程启动", "StageOpTypeEnum_4", "fi-bcm-common"), "stagestart"),
    APPR("B", new MultiLangEnumBridge("流程提升", "StageOpTypeEnum_2", "fi-bcm-common"), "stageappr"),
    COMMIT("C", new MultiLangEnumBridge("流程提交", "StageOpTypeEnum_1", "fi-bcm-common"), "stagecommit"),
    BACK("H", new MultiLangEnumBridge("流程打回", "StageOpTypeEnum_3", "fi-bcm-common"), "stageback");

    private final String code;
    private final MultiLangEnumBridge bridge;
    private final String item;

    StageOpTypeEnum(String code, MultiLangEnumBridge bridge, String item) {
        this.code = code;
        this.bridge = bridge;
        this.item = item;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return this.bridge.loadKDString();
    }

    public String getItem() {
        return item;
    }

    /**
     * Uses Objects.equals, so a null or unknown code yields null rather than an exception; callers
     * must check the result.
     */
    public static StageOpTypeEnum getEnumByCode(String code) {
        Optional<StageOpTypeEnum> first =
                Arrays.stream(StageOpTypeEnum.values()).filter(e -> Objects.equals(e.getCode(), code)).findFirst();

        return first.orElse(null);
    }

}
