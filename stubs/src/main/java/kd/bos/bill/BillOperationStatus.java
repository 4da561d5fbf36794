// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;
}
