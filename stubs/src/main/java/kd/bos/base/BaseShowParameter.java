// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.base;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {
}
