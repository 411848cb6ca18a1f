/*
 * Extends the Swing table change event with a per-event serial number and an optional payload, so
 * related events can be matched and logged. A static counter hands out a new id to each event
 * built from scratch. Constructors that take an existing event keep its id and payload but use a
 * new source and range. copy() clones one event, toString formats it for logs, and custom
 * serialization writes the fields by hand.
 */
package com.telletro.prop.model.table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * TableModelEvent that provides a serial id for each event and can carry an
 * extra payload
 */
public class XTableModelEvent extends TableModelEvent implements Cloneable {
	/**
	 * EXTRA fills the row and type slots of payload-only events. toString labels that type "E".
	 */
	public final static int EXTRA = -2, STRUCTURE = -3;
	private int id; // serial number for this event
	/**
	 * Shared by every instance. Each constructor that does not take over an id reads it and then
	 * advances it.
	 */
	private static int serial = 1; // next serial number

	/**
	 * Optional payload of the event. It is serialized only if its class is
	 * Serializable, otherwise null is written.
	 */
	private Object extra;

	/**
	 * @return the extra
	 */
	public Object getExtra() {
		return extra;
	}

	/**
	 * @param extra
	 *            the extra to set
	 */
	public void setExtra(Object extra) {
		this.extra = extra;
	}

	/**
	 * These setters change the protected fields TableModelEvent inherits, which it has no setters
	 * for, so one event can be reused in place.
	 */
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
		// Marks a payload-only event: firstRow, lastRow and type are all EXTRA (-2), and column is
		// ALL_COLUMNS.
		super(source, EXTRA, EXTRA, TableModelEvent.ALL_COLUMNS, EXTRA);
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

	public XTableModelEvent(TableModel source, int firstRow, int lastRow,
			int column) {
		super(source, firstRow, lastRow, column);
		this.id = serial++;
	}

	public XTableModelEvent(TableModel source, int firstRow, int lastRow,
			int column, int type) {
		super(source, firstRow, lastRow, column, type);
		this.id = serial++;
	}

	/**
	 * Passes an event on under another source: keeps evt's id and payload, takes the range from
	 * the other arguments, and does not advance the counter.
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

	public XTableModelEvent(XTableModelEvent evt, TableModel source,
			int firstRow, int lastRow) {
		super(source, firstRow, lastRow);
		this.id = evt.id;
		this.extra = evt.extra;
	}

	public XTableModelEvent(XTableModelEvent evt, TableModel source,
			int firstRow, int lastRow, int column) {
		super(source, firstRow, lastRow, column);
		this.id = evt.id;
		this.extra = evt.extra;
	}

	public XTableModelEvent(XTableModelEvent evt, TableModel source,
			int firstRow, int lastRow, int column, int type) {
		super(source, firstRow, lastRow, column, type);
		this.id = evt.id;
		this.extra = evt.extra;
	}

	/**
	 * For any TableModelEvent: an XTableModelEvent hands over its id and payload; a plain Swing
	 * event has neither, so it gets a new id and null payload.
	 */
	private void setIfX(TableModelEvent evt) {
		if (evt instanceof XTableModelEvent) {
			id = ((XTableModelEvent) evt).id;
			extra = ((XTableModelEvent) evt).extra;
		} else {
			id = serial++;
			extra = null;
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

	public XTableModelEvent(TableModelEvent evt, TableModel source,
			int firstRow, int lastRow) {
		super(source, firstRow, lastRow);
		setIfX(evt);
	}

	public XTableModelEvent(TableModelEvent evt, TableModel source,
			int firstRow, int lastRow, int column) {
		super(source, firstRow, lastRow, column);
		setIfX(evt);
	}

	public XTableModelEvent(TableModelEvent evt, TableModel source,
			int firstRow, int lastRow, int column, int type) {
		super(source, firstRow, lastRow, column, type);
		setIfX(evt);
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		String type = " ";
		switch (getType()) {
		case TableModelEvent.DELETE:
			type = "D";
			break;
		case TableModelEvent.INSERT:
			type = "I";
			break;
		case TableModelEvent.UPDATE:
			type = "U";
			break;
		case EXTRA:
			type = "E";
			break;
		}
		return id + "\t" + type + "\t" + "[" + getFirstRow() + ","
				+ getLastRow() + "]" + "\t" + getColumn() + "\t" + getExtra()
				+ "\t from "
				+ (getSource() != null ? getSource().getClass().getSimpleName()
						: "????");
	}

	/**
	 * Short form for any TableModelEvent: type letter, row range and source class, with no id or
	 * payload. EXTRA falls to the default and prints as a blank.
	 */
	public static String toString(TableModelEvent e) {
		if (e == null)
			return null;
		String type = " ";
		switch (e.getType()) {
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
		return type + "\t" + "[" + e.getFirstRow() + "," + e.getLastRow() + "]"
				+ "\t" + e.getSource().getClass().getSimpleName();
	}

	private static final TableModel defaultSource = new DefaultTableModel();

	/**
	 * The constructor call still advances serial, but result.id is then set back to this id, so
	 * the copy matches the original.
	 */
	public XTableModelEvent copy() {
		TableModel source = (TableModel) getSource();
		// Source is null after deserialization, because EventObject keeps it in a transient field
		// and it is not written below.
		source = source == null ? defaultSource : source;
		XTableModelEvent result = new XTableModelEvent(source, getFirstRow(),
				getLastRow(), getColumn(), getType());
		result.setExtra(getExtra());
		result.id = id;
		return result;
	}

	/**
	 * Reads the fields back in exactly the order writeObject writes them. Changing either order
	 * breaks streams already written.
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		type = stream.readInt();
		firstRow = stream.readInt();
		lastRow = stream.readInt();
		column = stream.readInt();
		id = stream.readInt();
		extra = stream.readObject();
	}

	/**
	 * Arrays are judged by their component type, all the way down. String[][] passes because
	 * String is Serializable. int[] and Object[] fail because neither int.class nor Object is
	 * Serializable.
	 */
	private static boolean isEntirelySerializable(Class<?> c) {
		if (c.isArray())
			return isEntirelySerializable(c.getComponentType());
		else
			return Serializable.class.isAssignableFrom(c);
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(type);
		stream.writeInt(firstRow);
		stream.writeInt(lastRow);
		stream.writeInt(column);
		stream.writeInt(id);
		// A payload that fails the check is written as null, so it comes back as null instead of
		// making the write fail.
		if (extra != null && isEntirelySerializable(extra.getClass()))
			stream.writeObject(extra);
		else
			stream.writeObject(null);
	}
}
