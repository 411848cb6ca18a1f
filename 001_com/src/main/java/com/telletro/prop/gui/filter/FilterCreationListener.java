/*
 * Callback that receives the nesting filter FilterEditor builds when OK succeeds.
 */
package com.telletro.prop.gui.filter;

public interface FilterCreationListener {
    void filterCreated(NestingFilter nf);
}
