// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class AggPair implements Serializable {
    private final String member;
    private final String operator;

    public AggPair(String member, String operator) {
        this.member = member;
        this.operator = operator;
    }

    public String getMember() {
        return member;
    }

    public String getOperator() {
        return operator;
    }
}
