/*
 * Extends Filter with a list of child filters that can be added, removed and read, next to the
 * same XML methods.
 */
package com.altemex.util.gui.filter;

import java.util.List;

import org.w3c.dom.Node;

public interface NestingFilter extends Filter {

   public NestingFilter addFilter (Filter filter);
   
   public boolean removeFilter (Filter filter);
   
   public List<Filter> getFilters ();
   
   public void toXML(Node node);
   
   public void fromXML(Node node);

}
