package com.altemex.util.gui.filter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NestingFilterImpl implements NestingFilter.
 * it is capable of storing child filters and evaluating them in the context of itself.
 * 
 * it participates in complex criteria evaluation.
 * other classes implementing Filter are used to provide this implementation with the 
 * simple criteria that will be evaluated as its parts.
 */
@SuppressWarnings("unchecked")
public class NestingFilterImpl implements NestingFilter {
    
    //initial capacity of the child filter list
    private final static int DEFAULT_CHILD_NODES = 2;
    
    /**
     * Child order is the evaluation and serialization order.
     */
    private List<Filter> childFilters   = new ArrayList<Filter>(DEFAULT_CHILD_NODES);
    /**
     * OR is the operator until a constructor or setter replaces it.
     */
    private BooleanOperator        operator       = new BooleanOperator (BooleanOperator.Type.OR);
    
    /** 
     * returns the operator
     * @return the operator
     */
    public BooleanOperator.Type getOperatorName () {
        // The operator may be set to null through the constructor or setter, so the name is read
        // null-safely.
        return operator == null ? null : operator.getType();
    }
    
    public NestingFilterImpl() {}
    
    public NestingFilterImpl(BooleanOperator operator) {
        this.operator = operator;
    }

    public NestingFilterImpl(BooleanOperator.Type operatorName) {
        operator = new BooleanOperator (operatorName);
    }
    
    /**
     * @Property operatorName
     */
    public void setOperatorName (BooleanOperator.Type operatorName) {
        operator = new BooleanOperator (operatorName);
    }

    public Object getOperator () {
        return operator;
    }
    
    public void setOperator (BooleanOperator operator) {
        this.operator = operator;
    }

    /** 
     * adds a filter as a child of this filter
     * @param filter the filter to be added
     */
    public NestingFilter addFilter(Filter filter) {
        childFilters.add(filter);
        return this;
    }
    
    /** 
     * removes a filter as a child of this filter
     * @param filter the filter to be removed
     */
    public boolean removeFilter(Filter filter) {
        return childFilters.remove(filter);
    }
    
    /** 
     * returns a list of the child filters
     * @return a list of the child filters
     */
    public List<Filter> getFilters() {
        // Returns the internal list itself, so changes made through it change this filter.
        return childFilters;
    }
   
    /** 
     * This method is a transport for the filter list.
     * The supplied filters are appended to the current list of child filters.
     * @param filters an array of Filter objects to be added to the
     *                list of filter objects for this filter.
     */
    public void setFiltersAsArray (Filter filters[]) {
        // Appends rather than replaces; calling it twice with the same array duplicates the
        // children.
        childFilters.addAll(Arrays.asList(filters));
    }
    
    /** 
     * This method is a transport for the filter list.
     * It returns an array representation of the filter list.
     */
    public Filter[] getFiltersAsArray () {
        // Returns a fresh array each call; changing it does not affect the child list.
        return childFilters.toArray(new Filter[0]);
    }
    
    /** 
     * evaluates an object in the context of this filter and returns 
     * true or false depending on whether it passes or not.
     * @return true if the object passes, 
     *         false otherwise.
     */
    public boolean passesFilter(Object obj) {
        
        // The fold starts from the operator's initial state. With AND, child results true and
        // false give initial && true && false = false.
        boolean childFiltersPass = operator.getInitialPassState();        
        Iterator<Filter> itr = childFilters.iterator();
        // A filter with no children passes everything, whatever the operator.
        if (!itr.hasNext()) childFiltersPass = true;
        
        while (itr.hasNext()) {
            boolean passesThisFilter = itr.next().passesFilter(obj);
            switch (operator.getType()) { 
                case OR: childFiltersPass = childFiltersPass || passesThisFilter; break;
                case AND: childFiltersPass = childFiltersPass && passesThisFilter; break;
                case XOR: childFiltersPass = childFiltersPass ^ passesThisFilter; break;
                // NOT passes only if the running result holds and this child fails, so any passing
                // child makes the whole filter fail.
                case NOT: childFiltersPass = childFiltersPass && !passesThisFilter; break;
            }
        }
        return childFiltersPass;
        
    }
     
    /** 
     * returns a display representation of this filter
     * @return a display representation of this filter
     */
    @Override
    public String toString() {
        String str = "";
        Iterator<Filter> itr = childFilters.iterator();
        int i = 0;
        int count = childFilters.size();
        while (itr.hasNext()) {
            str = str + "(" + itr.next().toString() + ")"; 
            // A separator goes only between children: three children give "(a) op (b) op (c)".
            str = str + (++i < count ? (" " + operator + " ") : ""); 
        }
        return str;
    }
    
    /**
     * fill this to be compliant the Filter interface.
     *
     */
    public Object getOperand () {
        return null;
    }

    public void fromXML(Node node) {
        // Expects the node that toXML wrote into, whose first child is the nestingFilter element.
        Element nestingFilter = (Element)node.getFirstChild();
        // An unknown operator name makes valueOf throw, and that exception is not caught here.
        this.operator = new BooleanOperator( BooleanOperator.Type.valueOf( nestingFilter.getAttribute("operator") ) );
        // only direct children; deeper nest-filter elements belong to nested filters
        NodeList filters = nestingFilter.getChildNodes();
        for (int i=0; i<filters.getLength(); i++) {
            if (!(filters.item(i) instanceof Element) || !"nest-filter".equals(((Element)filters.item(i)).getTagName())) continue;
            Element filter = (Element)filters.item(i);
            try {
                // Each child class needs a public no-argument constructor; a child that fails to
                // load is printed and skipped, and the rest still load.
                Class<? extends Filter> cls = Class.forName(filter.getAttribute("clazz")).asSubclass(Filter.class);
                Constructor c =cls.getConstructor();
                Filter f = (Filter)c.newInstance();
                f.fromXML(filter);
                addFilter(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void toXML(Node node) {
        Element nestingFilter = node.getOwnerDocument().createElement("nestingFilter");
        node.appendChild(nestingFilter);
        nestingFilter.setAttribute("operator", operator.getType().toString() );
        for (Filter f : childFilters) {
            // Each child is wrapped in its own nest-filter element carrying its class name, which
            // fromXML uses to create it again.
            Element filter = node.getOwnerDocument().createElement("nest-filter");
            nestingFilter.appendChild(filter);
            filter.setAttribute("clazz", f.getClass().getCanonicalName());
            f.toXML(filter);
        }
    }

}
