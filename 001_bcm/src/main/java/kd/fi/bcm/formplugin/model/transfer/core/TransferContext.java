/*
 * Immutable: the model id, the transfer type and the target show number are fixed at construction
 * and only read afterwards, so one instance can be passed to every step of a transfer.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * The model being transferred, how, and the number the model shows on the target side.
 */
public class TransferContext {
    private final long modelId;
    private final ModelTransferType transferType;
    private final String targetModelShowNumber;

    public TransferContext(long modelId, ModelTransferType transferType, String targetModelShowNumber) {
        this.modelId = modelId;
        this.transferType = transferType;
        this.targetModelShowNumber = targetModelShowNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    public String getTargetModelShowNumber() {
        return targetModelShowNumber;
    }
}
