/*
 * Minimal contract for a builder that is run through a single parameterless doBuild call.
 */
package kd.fi.bcm.spread.domain.view.builder;

public interface IBuilder {
    void doBuild();
}
