/*
 * Names the three organisation roles in an investment relation, investor, investee and member,
 * each with a code string "1" to "3" and a multilingual label.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvOrgType {

	HOLDER("1", new MultiLangEnumBridge("投资单位", "InvOrgType_0", "fi-bcm-common")),
	INVESTORG("2", new MultiLangEnumBridge("被投资单位", "InvOrgType_1", "fi-bcm-common")),
	MEMBER("3", new MultiLangEnumBridge("成员", "InvOrgType_2", "fi-bcm-common"));

	private String type;
	private MultiLangEnumBridge desc;

	InvOrgType(String type, MultiLangEnumBridge desc) {
		this.type = type;
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public String getDesc() {
		return desc.loadKDString();
	}
	
	/**
	 * Maps a constant name to its code, e.g. "INVESTORG" gives "2"; the match is exact, and an
	 * unknown or null name gives an empty string.
	 */
	public static String getTypeByName(String name) {
        Optional<InvOrgType> matched = Arrays.stream(InvOrgType.values())
                .filter(s -> Objects.equals(name, s.name())).findFirst();
        if(matched.isPresent()){
            return matched.get().getType();
        }
        return "";
    }
}
