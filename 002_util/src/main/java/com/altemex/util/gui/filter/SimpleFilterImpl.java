package com.altemex.util.gui.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A simple filter.  The simplest implementation of the Filter
 * interface - an object passes if it is contained in the value set.
 */
public class SimpleFilterImpl implements Filter {
    
    private Set<Object>values = new HashSet<Object>();
    
    public SimpleFilterImpl() {
    }
    
    public SimpleFilterImpl(Set<Object>values) {
        this.values.addAll(values);
    }
    
    /**
     * evaluate the filter and return the result.  returns
     * true if the object should be considered as passing.
     * return false otherwise
     */
    public boolean passesFilter(Object obj) {
        return values.contains(obj);
    }
    
    /** 
     * this filter has no operand; always returns null
     */
    public Object getOperand () {
        return null;
    }
    
    /** 
     * this filter has no operator; always returns null
     */
    public Object getOperator () {
        return null;
    }

    public void fromXML(Node node) {
        Element filter = (Element)node.getFirstChild();
        
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream (Base64.getDecoder().decode(filter.getTextContent()));
            ObjectInputStream ois = new ObjectInputStream (bais);
            ois.setObjectInputFilter(FilterImpl.SAVED_VALUES);
            this.values = (Set)ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void toXML(Node node) {
        Element filter = node.getOwnerDocument().createElement("filter");
        node.appendChild(filter);
        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        try {
            ObjectOutputStream oos = new ObjectOutputStream (baos);
            oos.writeObject(values);
            baos.toByteArray();
            oos.close();
            // serialized bytes are binary; Base64 keeps them intact in XML text
            filter.setTextContent(Base64.getEncoder().encodeToString(baos.toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
