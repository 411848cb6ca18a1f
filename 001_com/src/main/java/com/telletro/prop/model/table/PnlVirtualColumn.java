/*
 * Computes a per-row profit or loss Double from end price, start price, signed quantity and an
 * optional multiplier, each read from a peer column. Name-based constructors defer binding: the
 * first getValueAt builds peer columns from the names and sets the resolved flag, while
 * index-based constructors bind at construction. Reads return valueIfNone when any input is null,
 * and writes are ignored.
 */
package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 *
 * Profit and loss: multiplier * signed quantity * (end price - start price)
 */

public class PnlVirtualColumn extends AbstractVirtualColumn implements VirtualColumn  {
    
    /**
     * Peer columns are bound either at construction or on the first read. multiplierColumn stays
     * null when no multiplier was given.
     */
    private PeerVirtualColumn endPriceColumn = null;
    private PeerVirtualColumn startPriceColumn = null;
    private PeerVirtualColumn signedQuantityColumn=null;
    private PeerVirtualColumn multiplierColumn=null;
    

    private String endPriceName=null;
    private String startPriceName=null;
    private String signedQuantityName=null;
    private String multiplierName=null;
    
    /**
     * Set once binding is done, and nothing in this class clears it.
     */
    private boolean resolved=false;

    public boolean interestedIn(int index,VirtualColumn vc) {
        // Before binding, every index is reported as of interest, since the inputs are not yet
        // known. After binding, only a match on one of the bound peers counts, and a missing
        // multiplier is skipped.
        if (resolved) {
        if (!endPriceColumn.matches(index, vc))
            if (!startPriceColumn.matches(index, vc))
                if (!signedQuantityColumn.matches(index, vc))
                    if (multiplierColumn==null || !multiplierColumn.matches(index, vc))
                        return false;

        return true;
        }
    return true;
    }

    @Override
    public VirtualColumn clone() throws CloneNotSupportedException {
    PnlVirtualColumn copy=new PnlVirtualColumn(getColumnName(),getRenderingHint(), endPriceName,startPriceName,signedQuantityName,valueIfNone,multiplierName);
    // Index-built instances have no names, so the copy shares the same peer objects and resolved
    // flag. A name-built copy starts unbound and resolves its own peers.
    if (endPriceName==null) {
        copy.endPriceColumn=endPriceColumn;
        copy.startPriceColumn=startPriceColumn;
        copy.signedQuantityColumn=signedQuantityColumn;
        copy.multiplierColumn=multiplierColumn;
        copy.resolved=resolved;
    }
    return copy;
    }

    public PnlVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,String endPriceColumn,String startPriceColumn,String signedQuantityColumn,double valueIfNone) {
        this(name,renderingHint,endPriceColumn,startPriceColumn,signedQuantityColumn,valueIfNone,null);
    }
    
    public PnlVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,String endPriceColumn,String startPriceColumn,String signedQuantityColumn,double valueIfNone,String multiplierColumn) {
        super(name,Double.class,renderingHint);
    this.endPriceName=endPriceColumn;
    this.startPriceName=startPriceColumn;
    this.signedQuantityName=signedQuantityColumn;
    this.valueIfNone=valueIfNone;
    this.multiplierName=multiplierColumn;
    }
    
    public PnlVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,int endPriceColumn,int startPriceColumn,int signedQuantityColumn) {
        // -1 means no multiplier, and any negative index leaves multiplierColumn null.
        this(name,renderingHint,endPriceColumn,startPriceColumn,signedQuantityColumn,-1);
    }
    
    public PnlVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,int endPriceColumn,int startPriceColumn,int signedQuantityColumn,int multiplierColumn) {
    super(name,Double.class,renderingHint);
    this.endPriceColumn=new PeerVirtualColumn(endPriceColumn);
    this.startPriceColumn=new PeerVirtualColumn(startPriceColumn);
    this.signedQuantityColumn=new PeerVirtualColumn(signedQuantityColumn);
    this.multiplierColumn=multiplierColumn>=0?new PeerVirtualColumn(multiplierColumn):null;
    resolved=true;
    }


    /**
     * Index constructors leave this at 0.0, and only the string constructors set it.
     */
    private Double valueIfNone=0.0;
    
    @Override
    public Object getValueAt(TableModel model,Map<String,VirtualColumn> peers,int rowIndex) {
        if (!resolved) {
            endPriceColumn=new PeerVirtualColumn(model,peers,endPriceName);
            startPriceColumn=new PeerVirtualColumn(model,peers,startPriceName);
            signedQuantityColumn=new PeerVirtualColumn(model,peers,signedQuantityName);
            multiplierColumn=multiplierName==null?null:new PeerVirtualColumn(model,peers,multiplierName);
            resolved=true;
        }
        // Inputs are cast to Number, and a missing multiplier counts as 1.0.
        Number endPriceN=(Number)endPriceColumn.getValueAt(model,peers,rowIndex);
        Number startPriceN=(Number)startPriceColumn.getValueAt(model,peers,rowIndex);
        Number signedQuantityN=(Number)signedQuantityColumn.getValueAt(model,peers,rowIndex);

        Number multiplierN=multiplierColumn==null?1.0:(Number)multiplierColumn.getValueAt(model,peers,rowIndex);
        
        
        if (endPriceN!=null && startPriceN!=null && signedQuantityN!=null && multiplierN!=null) {
        double endPrice=endPriceN.doubleValue();
        double startPrice=startPriceN.doubleValue();
        // Quantity is truncated by intValue, so 2.7 becomes 2. For example, end 105, start 100,
        // quantity -3 and multiplier 50 give 50 * -3 * 5 = -750, while a zero quantity returns 0.0
        // without using the prices.
        int signedQuantity=signedQuantityN.intValue();
        double multiplier=multiplierN.doubleValue();
        return signedQuantity==0?0:(multiplier * signedQuantity * (endPrice-startPrice));
        }
        
        return valueIfNone;

        
    }
    
    @Override
    public void setValueAt(TableModel model,Map<String,VirtualColumn> peers,int rowIndex,Object singletonValue) {
    }

    public boolean isCellEditable(Map<String,VirtualColumn> peers,int rowIndex) {
    return false;
    }
}
