// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {
}
