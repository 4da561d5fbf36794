/*
 * The two ways a transfer runs; TransferContext carries the chosen one to each step.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * How a model is transferred: copied inside this environment, or carried to another one.
 */
public enum ModelTransferType {
    LOCAL_COPY, CROSS_ENV;
}
