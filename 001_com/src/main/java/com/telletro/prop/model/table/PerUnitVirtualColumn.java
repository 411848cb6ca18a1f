/*
 * Derives a Double cell as numerator divided by denominator, where each side is either another
 * column of the table or a fixed number. Sides given by name are bound to peer columns only on the
 * first getValueAt call, while the index constructor binds them at once. The protected getValueAt
 * then reads the denominator, handles null, non-numeric and zero cases, reads the numerator and
 * hands both to calculate, which subclasses override to change the formula. The column is
 * read-only, and writes are dropped.
 */
package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class PerUnitVirtualColumn extends AbstractVirtualColumn implements VirtualColumn{
    
    private PeerVirtualColumn numeratorColumn = null;
    private PeerVirtualColumn denominatorColumn = null;
    
    /**
     * Set only by the string constructors. The index constructor leaves both null, and clone
     * relies on that to pick how to rebuild.
     */
    private String numeratorName=null;
    private String denominatorName=null;
    
    /**
     * NaN marks a side that is read from a column, and any other value makes that side a constant.
     * Every constructor sets NaN for the sides it binds to columns.
     */
    private double denominatorValue;
    private double numeratorValue;
    
    
    public final PeerVirtualColumn getNumeratorColumn(){
        return numeratorColumn;
    }
    
    public final PeerVirtualColumn getDenominatorColumn(){
        return denominatorColumn;
    }
    
    @Override
    public VirtualColumn clone() throws CloneNotSupportedException {
        
        
        // Name-built instances, resolved or not, are rebuilt from their names and constants, so
        // the copy resolves its own peers on first use. Only an instance that has both peer
        // columns and no names is copied by peer index.
        if (numeratorColumn==null || denominatorColumn==null || numeratorName!=null || denominatorName!=null) {
            if (numeratorName!=null || denominatorName!=null)
                // a missing name means that side is a constant value
                if (numeratorName==null) {
                    return new PerUnitVirtualColumn(getColumnName(),getRenderingHint(), numeratorValue, denominatorName,valueIfNone);
                } else if (denominatorName==null) {
                    return new PerUnitVirtualColumn(getColumnName(),getRenderingHint(), numeratorName, denominatorValue,valueIfNone);
                } else {
                    return new PerUnitVirtualColumn(getColumnName(),getRenderingHint(), numeratorName, denominatorName,valueIfNone);
                }
            throw new CloneNotSupportedException("Not sure how to clone where numeratorName="+numeratorName+" denominatorName="+denominatorName+" numeratorValue="+numeratorValue+" denominatorValue="+denominatorValue);
        }
    
    
        return new PerUnitVirtualColumn(getColumnName(),getRenderingHint(), numeratorColumn.getPeerIndex(), denominatorColumn.getPeerIndex(),valueIfNone);
        }

        
        public PerUnitVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,String numeratorColumn, double denominatorValue,double valueIfNone) {
       super(name,Double.class,renderingHint);
       this.numeratorName=numeratorColumn;
       this.denominatorName=null;
       this.numeratorValue=Double.NaN;
       this.denominatorValue=denominatorValue;
       this.valueIfNone=valueIfNone;

        }
        
        public PerUnitVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,double numeratorValue, String denominatorColumn,double valueIfNone) {
            super(name,Double.class,renderingHint);
            this.numeratorName=null;
            this.denominatorName=denominatorColumn;
            this.numeratorValue=numeratorValue;
            this.denominatorValue=Double.NaN;
            this.valueIfNone=valueIfNone;
    
        }    public PerUnitVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,String numeratorColumn, String denominatorColumn,double valueIfNone) {
    super(name,Double.class,renderingHint);
    this.numeratorName=numeratorColumn;
    this.denominatorName=denominatorColumn;
    this.numeratorValue=Double.NaN;
    this.denominatorValue=Double.NaN;
    this.valueIfNone=valueIfNone;

    }
    
    /**
     * Peers are built from the indices and resolve is called here, so interestedIn can answer
     * before any value is read.
     */
    public PerUnitVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,int numeratorColumn, int denominatorColumn,double valueIfNone) {
    super(name,Double.class,renderingHint);
    this.numeratorColumn=new PeerVirtualColumn(numeratorColumn);
    this.denominatorColumn=new PeerVirtualColumn(denominatorColumn);
    this.numeratorValue=Double.NaN;
    this.denominatorValue=Double.NaN;


    this.valueIfNone=valueIfNone;
    resolve();
    } 

    
@Override
    public boolean interestedIn(int index,VirtualColumn vc) {
        // Answers false until resolution, and checks only the sides that are read from a column.
        if (isResolved())
            if (Double.isNaN(numeratorValue))
                if (numeratorColumn.matches(index, vc)) return true;
        if (isResolved())
            if (Double.isNaN(denominatorValue))
                if (denominatorColumn.matches(index, vc)) return true;
        
        return false;
    }
    
    protected double calculate(double numerator,double denominator) {
        return numerator/denominator;
    }
    
    
    @Override
    public Object getValueAt(TableModel model,Map<String,VirtualColumn> peers,int rowIndex) {
        
    // The first read binds each named side to a peer looked up through model and peers, and gives
    // a constant side a null column.
    if (!isResolved()) {
        
        if (!Double.isNaN(numeratorValue))
            numeratorColumn=null;
        else
            numeratorColumn=new PeerVirtualColumn(model,peers,numeratorName);
        
        if (!Double.isNaN(denominatorValue))
            denominatorColumn=null;
        else
            denominatorColumn=new PeerVirtualColumn(model,peers,denominatorName);
        
        resolve();
    }

    return getValueAt(model,peers,numeratorColumn,denominatorColumn,rowIndex);
    }
    
    @Override
    public void setValueAt(TableModel model,Map<String,VirtualColumn> peers,int rowIndex,Object singletonValue) {
    }
    
    protected Object getValueAt(TableModel model,Map<String,VirtualColumn> peers,PeerVirtualColumn numeratorColumn,PeerVirtualColumn denominatorColumn,int rowIndex) {

    // The denominator is read first. Null gives null, while any other non-Number or a zero gives
    // valueIfNone, so 30 over 0 yields valueIfNone rather than infinity.
    Object obj=Double.isNaN(this.denominatorValue)?denominatorColumn.getValueAt(model,peers,rowIndex):this.denominatorValue;
    if (!(obj instanceof Number)) {
        if (obj==null)return null;
        return this.valueIfNone();
    }
    double todo=((Number)obj).doubleValue();
    if (todo==0) return valueIfNone();
    

    Object numObj=Double.isNaN(this.numeratorValue)?numeratorColumn.getValueAt(model,peers,rowIndex):Double.valueOf(this.numeratorValue);
    // A null numerator yields null. Otherwise, for example, 30 over 4 goes to calculate as (30, 4)
    // and gives 7.5.
    if (numObj==null)return null;
    
    double done = Double.isNaN(this.numeratorValue)?((Number)numObj).doubleValue():this.numeratorValue;
        
    return calculate(done, todo);

    }
    
    @Override
    public boolean isCellEditable(Map<String,VirtualColumn> peers,int rowIndex) {
    return false;
    }
    
    protected Double valueIfNone(){return valueIfNone;}
    /**
     * Boxed from the constructor argument and returned for non-numeric or zero denominators.
     */
    private final Double valueIfNone;

}
