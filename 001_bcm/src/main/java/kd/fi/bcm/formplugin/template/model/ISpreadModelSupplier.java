/*
 * Lets helpers reach the page's spread model without depending on the plug-in class.
 */
package kd.fi.bcm.formplugin.template.model;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Gives the spread model of the page.
 */
public interface ISpreadModelSupplier {
    SpreadManager getSpreadModel();
}
