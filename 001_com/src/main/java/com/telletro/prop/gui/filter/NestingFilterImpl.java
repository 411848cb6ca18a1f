package com.telletro.prop.gui.filter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Capable of aggregating multiple Filters into a hierarchical composite
 * filter.
 */
public class NestingFilterImpl
implements NestingFilter
{
    // Preferred initial size of child collection (ie: for addFilter)
    private static final int DEFAULT_CHILD_NODES = 2;
    
    private List<Filter> childFilters
        = new ArrayList<Filter>(DEFAULT_CHILD_NODES);
    /**
     * Defaults to OR when constructed without an operator.
     */
    private BooleanOperator operator = 
            new BooleanOperator(BooleanOperator.Type.OR);


    public NestingFilterImpl()
    {  
    }
    
    public NestingFilterImpl(BooleanOperator operator)
    {
        this.operator = operator;
    }

    public NestingFilterImpl(BooleanOperator.Type operatorName)
    {
        this.operator = new BooleanOperator(operatorName);
    }
     
    /**
     * Type of the boolean operator, e.g. AND or OR; null if no operator is set
     */
    public BooleanOperator.Type getOperatorName()
    {
        return (operator==null)?null:operator.getType();
    }
    
    public void setOperatorName(BooleanOperator.Type operatorName)
    {
        this.operator = new BooleanOperator(operatorName);
    }
    
    /**
     * returns the operator this NFI will base its
     * child filter results on
     * @return Object a BooleanOperator that describes
     * the operation to combine the filterstates
     */
    public Object getOperator()
    {
        return operator;
    }
    
    public void setOperator(BooleanOperator operator)
    {
        this.operator = operator;
    }
    
    
    /* 
     * Adds a new filter to the child filters for this NestingFilter
     * @param filter
     */
    public NestingFilter addFilter(Filter filter)
    {
        childFilters.add(filter);
        return this;
    }
    
    public boolean removeFilter(Filter filter)
    {
        return childFilters.remove(filter);
    }
    
    /**
     * Retrieves the list of child filters held by this nesting filter.
     * @return List with filters attributed to this filter
     */
    public List<Filter> getFilters()
    {
        // Returns the live list, so changes made through it change this filter.
        return childFilters;
    }

    /**
     * Adds the given filters to the child filters of this instance,
     * it can be invoked via bean editors to supply the instance
     * with child filters
     * @param filters array containing child filters
     */
    public void setFiltersAsArray(Filter[] filters)
    {
        // Appends to the existing children rather than replacing them.
        childFilters.addAll(Arrays.asList(filters));
    }

    /**
     * Retrieves the filters aggregated to this filter
     * @return the Filter[] that this filter aggregates
     */
    public Filter[] getFiltersAsArray()
    {
        return childFilters.toArray(new Filter[0]);
    }

    
    /*
     * Combines the results of the child filters using this
     * filter's boolean operator, starting from the operator's
     * initial pass state.
     */
    public boolean passesFilter(Object obj)
    {
        // Example with XOR: children true, true, false starting from s give s^true^true^false = s.
        boolean childFiltersPass = 
            this.operator.getInitialPassState();
        
        Iterator<Filter> itr = childFilters.iterator();

        // if there are no children, then this is 
        // implied to mean that the filter passes
        if (!itr.hasNext()) childFiltersPass = true;

        while (itr.hasNext()) // goes over the childFilters
        {
            boolean passesThisFilter = 
                ((Filter)itr.next()).passesFilter(obj);
          switch (operator.getType())
          {
              case OR:
                  childFiltersPass |= passesThisFilter;
                  break;
              case AND:
                  childFiltersPass &= passesThisFilter;
                  break;
              case XOR:
                  childFiltersPass ^= passesThisFilter;
                  break;
              case NOT:
                  // Once any child passes, the result stays false; it is true only if the start
                  // state is true and no child passes.
                  childFiltersPass = childFiltersPass && !passesThisFilter;
                  
          }
                              
        }

        return childFiltersPass;
    }
   
    public String toString()
    {
        String str = "";
        Iterator<Filter> itr = childFilters.iterator();
        int count = childFilters.size();
        int i = 0;
        while (itr.hasNext())
        {
            str += "(" + itr.next().toString() + ")";
            // The separator goes only between entries. With 3 children, i becomes 1, 2, 3, and the
            // operator follows only the first two: "(a) op (b) op (c)".
            str +=  ( ++i<count) ?
                (" " + operator + " ") : "";
        }

        return str; 
    }

    /*
     * A NestingFilter aggregates child filters, not operands
     */
    public Object getOperand()
    {
        return null;
    }

    public void fromXML(Node node)
    {
        // Expects node's first child to be the element written by toXML. The operator attribute
        // must name a BooleanOperator.Type constant, or valueOf throws IllegalArgumentException.
        Element nestingFilter = (Element)node
                        .getFirstChild();
        this.operator = new BooleanOperator(
                BooleanOperator.Type.valueOf(
                        nestingFilter.getAttribute("operator")));

        // getElementsByTagName returns all descendants in document order, including those of
        // nested filters.
        NodeList filters = nestingFilter.getElementsByTagName("nest-filter");
        for (int i=0; i< filters.getLength(); i++)
        {
            Element filter = (Element) filters.item(i);
            // only direct children; nested filters read their own entries
            if (filter.getParentNode() != nestingFilter)
                continue;
            try
            {
                // Each child class needs a public no-argument constructor. A child that fails to
                // load is printed and skipped while the rest still load.
                Class<Filter> cls = (Class<Filter>) 
                    Class.forName(filter.getAttribute("clazz"));
                Constructor<Filter> c = cls.getConstructor();
                Filter f = c.newInstance();
                f.fromXML(filter);
                this.addFilter(f);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public void toXML(Node node)
    {
        Element nestingFilter = 
            node.getOwnerDocument()
                    .createElement("nestingFilter");
        node.appendChild(nestingFilter);

        // Written with the type's toString, which fromXML reads back through valueOf.
        nestingFilter.setAttribute("operator", 
                operator.getType().toString());
        for (Filter f: childFilters
                )
        {
            Element filter = 
                 node.getOwnerDocument()
                    .createElement("nest-filter");
                nestingFilter.appendChild(filter);
            // clazz holds the name that fromXML passes to Class.forName.
            filter.setAttribute("clazz",
                    f.getClass().getCanonicalName());
            f.toXML(filter);
        }
    }

}
