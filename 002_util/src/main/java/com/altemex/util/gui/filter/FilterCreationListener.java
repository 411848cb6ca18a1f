/*
 * Callback that receives each NestingFilter that FilterEditor builds when OK succeeds.
 */
package com.altemex.util.gui.filter;

public interface FilterCreationListener {

   public void filterCreated (NestingFilter filter);

}
