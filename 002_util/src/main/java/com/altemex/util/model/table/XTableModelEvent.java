/*
 * Extends Swing's table model event with a numeric id, an arbitrary extra payload, setters for the
 * inherited fields and hand-written serialization. New events take the next value of a static
 * counter as their id. The copying constructors and copy() carry an existing id and extra across,
 * so an event re-issued against another source keeps its identity. Serialization writes four
 * inherited ints, then the id, then the extra, which is written only when its class is
 * serializable.
 */
package com.altemex.util.model.table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class XTableModelEvent extends TableModelEvent implements Cloneable {

	/**
	 * Type code used by the payload-only constructor, so toString prints such events as "E".
	 */
	public final static int EXTRA = -2;
	public final static int STRUCTURE = -3;
	
	private int id;
	/**
	 * Shared by all instances; each id-assigning constructor takes the current value and then
	 * increments it, so the first id handed out is 1.
	 */
	private static int serial = 1;
	private Object extra;
	
	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	public void setLastRow(int lastRow) {
		this.lastRow = lastRow;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public XTableModelEvent(TableModel source, Object extra) {
		// Rows -2 and -2, column -1 (ALL_COLUMNS) and type -2, which equals EXTRA, so the event
		// carries only its payload and no real row range.
		super(source, -2, -2, -1, -2);
		this.extra = extra;
		this.id = serial++;
	}
	
	public XTableModelEvent(TableModel source) {
		super(source);
		this.id = serial++;
	}

	public XTableModelEvent(TableModel source, int row) {
		super(source, row);
		this.id = serial++;
	}

	public XTableModelEvent(TableModel source, int firstRow, int lastRow) {
		super(source, firstRow, lastRow);
		this.id = serial++;
	}

	public XTableModelEvent(TableModel source, int firstRow, int lastRow, int column) {
		super(source, firstRow, lastRow, column);
		this.id = serial++;
	}

	public XTableModelEvent(TableModel source, int firstRow, int lastRow, int column, int type) {
		super(source, firstRow, lastRow, column, type);
		this.id = serial++;
	}

	/**
	 * Reuses evt's id and extra with a new source and range, and does not consume a serial number.
	 */
	public XTableModelEvent(XTableModelEvent evt, TableModel source) {
		super(source);
		this.id = evt.id;
		this.extra = evt.extra;
	}

	public XTableModelEvent(XTableModelEvent evt, TableModel source, int row) {
		super(source, row);
		this.id = evt.id;
		this.extra = evt.extra;
	}

	public XTableModelEvent(XTableModelEvent evt, TableModel source, int firstRow, int lastRow) {
		super(source, firstRow, lastRow);
		this.id = evt.id;
		this.extra = evt.extra;
	}

	public XTableModelEvent(XTableModelEvent evt, TableModel source, int firstRow, int lastRow, int column) {
		super(source, firstRow, lastRow, column);
		this.id = evt.id;
		this.extra = evt.extra;
	}

	public XTableModelEvent(XTableModelEvent evt, TableModel source, int firstRow, int lastRow, int column, int type) {
		super(source, firstRow, lastRow, column, type);
		this.id = evt.id;
		this.extra = evt.extra;
	}
	
	/**
	 * An XTableModelEvent passes on its id and extra, while a plain TableModelEvent yields a fresh
	 * id and no extra.
	 */
	private void setIfX(TableModelEvent evt) {
		if(evt instanceof XTableModelEvent) {
			this.id = ((XTableModelEvent)evt).id;
			this.extra = ((XTableModelEvent)evt).extra;
		} else {
			this.id = serial++;
			this.extra = null;
		}
	}
	
	public XTableModelEvent(TableModelEvent evt, TableModel source) {
		super(source);
		setIfX(evt);
	}

	public XTableModelEvent(TableModelEvent evt, TableModel source, int row) {
		super(source, row);
		setIfX(evt);
	}

	public XTableModelEvent(TableModelEvent evt, TableModel source, int firstRow, int lastRow) {
		super(source, firstRow, lastRow);
		setIfX(evt);
	}

	public XTableModelEvent(TableModelEvent evt, TableModel source, int firstRow, int lastRow, int column) {
		super(source, firstRow, lastRow, column);
		setIfX(evt);
	}

	public XTableModelEvent(TableModelEvent evt, TableModel source, int firstRow, int lastRow, int column, int type) {
		super(source, firstRow, lastRow, column, type);
		setIfX(evt);
	}

	public int getId() {
		return id;
	}

	/**
	 * Tab-separated id, type letter, row range, column, extra and source name; STRUCTURE has no
	 * case and prints blank, e.g. "5 U [2,4] -1 null from DefaultTableModel".
	 */
	public String toString() {
		String type = " ";
		switch(getType()) {
		case TableModelEvent.DELETE:
			type = "D";
			break;
		case TableModelEvent.INSERT:
			type = "I";
			break;
		case TableModelEvent.UPDATE:
			type = "U";
			break;
		case XTableModelEvent.EXTRA:
			type = "E";
			break;
		}
		return id+"	"+type+"	[" + getFirstRow()+","+getLastRow()+"]	"+getColumn()+"	"+getExtra()+"	 from " + (getSource()!=null?getSource().getClass().getSimpleName():"????");
	}
	
	/**
	 * Works on any event and returns null for null; it shows no id, no column and no EXTRA letter.
	 */
	public static String toString(TableModelEvent e) {
		if(e==null) {
			return null;
		}
		String type = " ";
		switch(e.getType()) {
		case TableModelEvent.DELETE:
			type = "D";
			break;
		case TableModelEvent.INSERT:
			type = "I";
			break;
		case TableModelEvent.UPDATE:
			type = "U";
			break;
		}
		return type+"	["+e.getFirstRow()+","+e.getLastRow()+"]	"+e.getSource().getClass().getSimpleName();
	}
	
	/**
	 * Stands in when the source is null, as after deserialization, because EventObject rejects a
	 * null source.
	 */
	private final static TableModel defaultSource = new DefaultTableModel();
	
	public XTableModelEvent copy() {
		TableModel o = (TableModel)getSource();
		o = o==null?defaultSource:o;
		// This constructor consumes a serial number, which is then overwritten so the copy shares
		// the original's id.
		XTableModelEvent cl = new XTableModelEvent(o, getFirstRow(), getLastRow(), getColumn(), getType());
		cl.setExtra(getExtra());
		cl.id = this.id;
		return cl;
	}
	
	/**
	 * Reads in exactly the order writeObject writes; the source is not restored and stays null.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		type = stream.readInt();
		firstRow = stream.readInt();
		lastRow = stream.readInt();
		column = stream.readInt();
		id = stream.readInt();
		extra = stream.readObject();
	}
	
	/**
	 * Arrays are judged by their component type recursively, e.g. String[][] gives true while
	 * int[] gives false, because int is not Serializable.
	 */
	private static boolean isEntirelySerializable(Class<?> c) {
		if(c.isArray()) {
			return isEntirelySerializable(c.getComponentType());
		} else {
			return Serializable.class.isAssignableFrom(c);
		}
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(type);
		stream.writeInt(firstRow);
		stream.writeInt(lastRow);
		stream.writeInt(column);
		stream.writeInt(id);
		// An extra that cannot be serialized is written as null, so the stream does not fail on
		// it.
		if(extra!=null && isEntirelySerializable(extra.getClass())) {
			stream.writeObject(extra);
		} else {
			stream.writeObject(null);
		}
	}
	
}
