package kd.fi.bcm.formplugin.model.transfer;

public class ModelTransferHelper {
}
