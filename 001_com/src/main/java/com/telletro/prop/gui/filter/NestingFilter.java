/*
 * Filter that holds child filters. addFilter returns a NestingFilter, and the XML methods restate
 * those in Filter.
 */
package com.telletro.prop.gui.filter;

import java.util.List;

import org.w3c.dom.Node;

public interface NestingFilter extends Filter {
    NestingFilter addFilter(Filter aFilter);

    boolean removeFilter(Filter aFilter);

    List<Filter> getFilters();

    void toXML(org.w3c.dom.Node node);

    void fromXML(org.w3c.dom.Node node);
}
