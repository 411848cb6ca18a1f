/*
 * Accepts an object only when it equals a member of a held set, and saves that set into XML as
 * Base64 text of a Java-serialized object inside a "filter" element. fromXML reads the first child
 * of the given node and replaces the whole set, so it expects the layout toXML writes.
 */
package com.telletro.prop.gui.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleFilterImpl
implements Filter
{
    private Set<Object> values = new HashSet<Object>();
    
    public SimpleFilterImpl()
    {
        super();
    }
    
    public SimpleFilterImpl(Set<Object> values)
    {
        super();
        // Copies the given members, so later changes to the caller's set do not alter this filter.
        this.values.addAll(values);
    }

    public boolean passesFilter(Object obj) {
        // Membership uses the stored values' equals and hashCode; an empty set passes nothing.
        return values.contains(obj);
    }

    public void fromXML(Node node) {
        Element filter = (Element) node.getFirstChild();
        try
        {
            ByteArrayInputStream bais = 
                new ByteArrayInputStream(Base64.getDecoder().decode(filter.getTextContent()));
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Reading is checked against the shared FilterImpl.SAVED_VALUES input filter before
            // any object is built.
            ois.setObjectInputFilter(FilterImpl.SAVED_VALUES);
            // If decoding or reading fails, the catch skips this assignment and the previous set
            // stays.
            values = (Set<Object>) ois.readObject();
            ois.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void toXML(Node node) {
        Element filter = node.getOwnerDocument().
            createElement("filter");
        // The element is attached before serializing, so a failure still leaves an empty filter
        // element.
        node.appendChild(filter);

        ByteArrayOutputStream baos = 
            new ByteArrayOutputStream();
        
        try
        {
            ObjectOutputStream oos = 
                new ObjectOutputStream(baos);
        	oos.writeObject(values);
        	baos.toByteArray();
        	oos.close();
            // serialized bytes are not valid text, so store them as Base64
            filter.setTextContent(Base64.getEncoder().encodeToString(baos.toByteArray()));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public Object getOperand()
    {
        return null;
    }

    public Object getOperator()
    {
        return null;
    }
}
