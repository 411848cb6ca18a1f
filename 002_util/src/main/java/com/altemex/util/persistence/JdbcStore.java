/*
 * Persists objects of one class to one database table through JDBC, driven by an array of Field
 * descriptors that give each column's name, SQL type, length and whether it is a key or identity
 * column. The constructor splits the fields into key and non-key sets, creates the table when it
 * is missing and the store may write, and prepares the insert, update, delete, select and
 * keyed-select statements once. The public methods then read values through each field's accessor,
 * bind them to those shared statements and execute them. A Factory must be set before any load,
 * because each row's column values are passed to it to build the object. The text of the last
 * statement run is kept for error output and getLastStatement.
 */
package com.altemex.util.persistence;

import com.altemex.util.model.table.IndexedListenableObject;
import com.altemex.util.time.Clock;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JdbcStore<T> implements Store<T> {
    /**
     * Element class; it decides whether a keyed select is prepared and gives the element type of
     * the arrays load returns.
     */
    final private Class clazz;
    final private Connection connection;
    final private Clock clock;
    /**
     * All column descriptors in order; this order fixes the column order of the select, insert and
     * CREATE TABLE text and so the parameter positions bound later.
     */
    final private Field[] fields;
    /**
     * Subsets of fields that keep their relative order; keys drive the WHERE clauses of update,
     * delete and keyed select, non-keys the SET clause of update.
     */
    final private Field[] keyFields;
    final private Field[] nonKeyFields;
	/**
	 * When non-null, the table name is used as a function: these values fill its leading
	 * parameters in every select, and table lookup and creation are skipped.
	 */
	final private Object[] functionalArguments;
    /**
     * Not final: set after construction through setFactory, and load throws while it is null.
     */
    private Factory<T> factory;
    /**
     * Kept in the case given; the constructor upper-cases only its local copies.
     */
    final private String tableName;
    final private String catalog;
    final private String schema;
    /**
     * Null when the store is read-only; update is also null when there are no non-key fields.
     */
    final private PreparedStatement insert;
    final private PreparedStatement update;
    final private PreparedStatement select;
    final private PreparedStatement selectByKey;
    final private PreparedStatement delete;
    /**
     * Fallback query for the generated identity value, used by save only when the driver cannot
     * return generated keys.
     */
    final private PreparedStatement identityStatement;
    final private boolean readOnly;
    /**
     * Set just before each execution so failure handlers can print it; for prepared statements the
     * text is whatever the driver's toString yields.
     */
    private String lastStatement;
    /**
     * Identifier quote string from the database metadata, wrapped around column names; JDBC
     * reports a single space when the database does not quote identifiers.
     */
    final private String qualifier;
	
	public String getLastStatement() {
		return lastStatement;
	}

	/**
	 * Writable store with no function arguments.
	 */
	public JdbcStore(final Class<T> clazz, final Connection connection, final Clock clock, final Field[] fields, final String tableName, final String catalog, final String schema)
            throws SQLException {
        this(clazz, connection, clock, fields, tableName, catalog, schema, false);
    }
    
    /**
     * Same as the full constructor with no function arguments.
     */
    public JdbcStore(final Class<T> clazz, final Connection connection, final Clock clock, final Field[] fields, final String tableName, final String catalog, final String schema, final boolean readOnly)
            throws SQLException {
        this(clazz, connection, clock, fields, tableName, catalog, schema, readOnly, null);
    }
    
    /**
     * Lets subclasses reach the connection, for instance from doneConstructing.
     */
    protected Connection getConnection() {
    	return connection;
    }

	/**
     * Hook for subclasses, called once at the end of construction
     * after all statements have been prepared.
     * 
     * @param connection the JDBC connection object being used.
	 * @throws SQLException 
     */
    protected void doneConstructing(final Connection connection) throws SQLException {
    	
    }

	public JdbcStore(final Class<T> clazz, final Connection connection, final Clock clock, final Field[] fields, String tableName, String catalog, String schema, final boolean readOnly, final Object[] functionalArguments)
			throws SQLException {
        
        this.clazz = clazz;
        this.connection = connection;
        this.clock = clock;
        this.fields = fields;
        this.tableName = tableName;
        this.schema = schema;
        this.catalog = catalog;
        this.readOnly = readOnly;
		this.functionalArguments = functionalArguments;
        this.qualifier = connection.getMetaData().getIdentifierQuoteString();
        
        // From here on the metadata lookup, CREATE TABLE and the statements prepared in the
        // constructor use upper case, while load's per-call filtered selects use the fields in
        // their original case.
        catalog = catalog == null ? null : catalog.toUpperCase();
        schema = schema == null ? null : schema.toUpperCase();
        tableName = tableName == null ? null : tableName.toUpperCase();
        
        {
            List<Field> keyFieldList = new ArrayList<Field>();
            List<Field> nonKeyFieldList = new ArrayList<Field>();
            boolean identity = false;
            // Any identity column sets the flag that decides whether the insert asks the driver
            // for generated keys.
            for(Field f : fields) {
                if(f.isIdentity()) identity = true;
                if(f.isKey()) keyFieldList.add(f);
                else nonKeyFieldList.add(f);
            }
            
            keyFields = keyFieldList.toArray(new Field[0]);
            nonKeyFields = nonKeyFieldList.toArray(new Field[0]);
            
            keyFieldList = null;
            nonKeyFieldList = null;
            // A read-only store never writes, so it also accepts a view; a writable store requires
            // a real table.
            String[] types = readOnly ? new String[] { "TABLE", "VIEW" } : new String[] { "TABLE" };
            
            // A function-backed store has no table to look up or create, so both steps are
            // skipped.
            if(functionalArguments == null) {
            	final ResultSet tableLookup = connection.getMetaData().getTables(catalog, schema, tableName, types);
            	
	            // No matching table: a read-only store fails, otherwise CREATE TABLE is built from
	            // the fields and run.
	            if(!tableLookup.next()) {
	                if(readOnly) throw new RuntimeException("Unable to find table \"" + tableName + "\" and instructed not to build it (read only)!");
	                
	                Statement stmt = connection.createStatement();
	
	                try {
	                    // Assigning lastStatement inside the call lets the catch print the exact
	                    // DDL that failed.
	                    stmt.execute(lastStatement = connection.nativeSQL(buildCreateTable(tableName, fields, qualifier)));
	                } catch(SQLException sqle) {
	                    System.err.println("Tried creating with:"+lastStatement);
	                    throw sqle;
	                }
	                stmt.close();
	            }
	            
	            tableLookup.close();
            }
            
            // Any failure while preparing the write statements prints the text being prepared and
            // aborts construction as a RuntimeException.
            if(!readOnly) {
                String stmt = null;
                
                try {
                    stmt = buildInsert(tableName, catalog, schema, fields, qualifier);
                    stmt = connection.nativeSQL(stmt);
                    
                    // Generated keys are requested only when an identity column exists; drivers
                    // without that support get a plain prepared insert and save falls back to
                    // identityStatement.
                    if(connection.getMetaData().supportsGetGeneratedKeys()) {
                        insert = connection.prepareStatement(stmt, identity ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);            
                    } else {
                        insert = connection.prepareStatement(stmt);
                    }
                    
                    // An UPDATE needs at least one column in its SET clause, so with only key
                    // fields no update statement is prepared.
                    if(nonKeyFields.length > 0) {
                        stmt = buildUpdate(tableName, catalog, schema, keyFields, nonKeyFields, qualifier);
                        stmt = connection.nativeSQL(stmt);
                        update = connection.prepareStatement(stmt);
                    } else {
                        update = null;
                    }
                    
                    stmt = buildDelete(tableName, catalog, schema, keyFields, qualifier);
                    stmt = connection.nativeSQL(stmt);
                    delete = connection.prepareStatement(stmt);
                    
                    // Prepared for every writable store even though save only calls it when
                    // generated keys are unsupported.
                    stmt = connection.nativeSQL("CALL IDENTITY()");
                    identityStatement = connection.prepareCall(stmt);
                } catch(Exception e) {
                    System.out.println("Error preparing:"+stmt);
                    throw new RuntimeException(e);
                }
            } else {
                insert = null;
                update = null;
                delete = null;
                identityStatement = null;
            }
            
            // Unfiltered select of every field, used by load() with no key and no filter.
            select = connection.prepareStatement(
                connection.nativeSQL(
                    buildSelect(tableName, catalog, schema, fields, qualifier, functionalArguments, null, null))
            );

			// JDBC keeps parameter values until they are cleared, so binding the function
			// arguments once here is enough; later bindings start after them.
			if(functionalArguments != null)
				for(int i = 1; i <= functionalArguments.length; ++i) {
					select.setObject(i, functionalArguments[i-1]);
				}
            
            // A keyed select, with each key field compared by "=", is prepared only for
            // IndexedListenableObject classes; otherwise it stays null and load(key) throws.
            selectByKey = IndexedListenableObject.class.isAssignableFrom(clazz)
            ? connection.prepareStatement(
                connection.nativeSQL(
                    buildSelect(tableName, catalog, schema, fields, qualifier, functionalArguments, keyFields, null))
                ) 
            : null;
            
			if(functionalArguments != null && selectByKey != null)
				for(int i = 1; i <= functionalArguments.length; ++i) {
					selectByKey.setObject(i, functionalArguments[i-1]);
				}

            
        }
        
        doneConstructing(connection);
    }
    
    /**
     * Maps a field's java.sql.Types code to column type text, for example VARCHAR with length 40
     * gives "VARCHAR(40)"; FLOAT and DOUBLE both give DOUBLE, SMALLINT and INTEGER both give INT,
     * and any unlisted type throws IllegalArgumentException.
     */
    private static String typeDef(Field f) {
        switch(f.getSqlType()) {
            case Types.BIT:
                return "BIT";
            case Types.VARCHAR:
                return "VARCHAR(" + f.getLength() + ")";
            case Types.CHAR:
                return "CHAR(" + f.getLength() + ")";
            case Types.DOUBLE:
            case Types.FLOAT:
                return "DOUBLE";
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
            case Types.SMALLINT:
                return "INT";
            case Types.TIMESTAMP:
                return "DATETIME";
            case Types.BOOLEAN:
                return "BOOLEAN";
            default:
                throw new IllegalArgumentException("I don't know how to represent a " + f.getSqlType());
        }
    }
    
    /**
     * Builds a select of all fields, optionally from a table function and filtered by whereFields;
     * for columns A and B, schema S, table T and whereFields [ID] with null operations the result
     * reads SELECT "A", "B" FROM S.T WHERE ID = ? (apart from spacing).
     */
    private static String buildSelect(final String tableName, final String catalog, final String schema, final Field[] fields, final String qualifier, final Object[] functionalArguments, Field[] whereFields, String[] whereOperations) {
        StringBuilder sb = new StringBuilder("SELECT ");
        
        for(int i = 0; i < fields.length ; i++) {
            sb.append(qualifier).append(fields[i].getName().toUpperCase()).append(qualifier);
            if(i+1 < fields.length) sb.append(", ");
        }
        
        sb.append(" FROM ");
        
        if(catalog != null) {
            sb.append(catalog);
            sb.append(".");
        }
        
        if(schema != null) {
            sb.append(schema);
            sb.append(".");
        }
        
        sb.append(tableName);
        
		// One placeholder per function argument: two arguments give T(?,?), the trailing comma
		// being removed after the loop.
		if(functionalArguments != null) {
			sb.append("(");
			for(final Object o : functionalArguments)
				sb.append("?,");
			sb.delete(sb.length() - 1, sb.length());
			sb.append(") ");
		}

        // Each where field gets its operation from the parallel whereOperations array, or "=" when
        // that array is null, and the conditions are joined with AND.
        if(whereFields != null && whereFields.length > 0) {
            sb.append(" WHERE ");
            for(int i = 0; i < whereFields.length; ++i) {
                sb.append(whereFields[i].getName()).append(" ");
                if(whereOperations == null)   sb.append("=");
                else                         sb.append(whereOperations[i]);
                sb.append(" ? ");
                sb.append(" AND ");
            }
            // Deleting the last four characters removes the "AND " left by the final iteration.
            sb.delete(sb.length() - 4, sb.length());
        }
        
        return sb.toString();
    }
    
    /**
     * Builds a delete keyed on every key field, e.g. keys ID and TYPE on S.T give DELETE FROM S.T
     * WHERE "ID" = ? AND "TYPE" = ?, so key values bind at positions 1 and 2.
     */
    private static String buildDelete(final String tableName, final String catalog, final String schema, final Field[] keyFields, final String qualifier) {
        StringBuilder keys = new StringBuilder();
        
        for(int i = 0; i < keyFields.length; ++i) {
            keys.append(qualifier).append(keyFields[i].getName().toUpperCase()).append(qualifier);
            keys.append(" = ?");
            if(i+1 < keyFields.length) keys.append(" AND ");
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("DELETE FROM ");
        if(catalog != null) {
            sb.append(catalog);
            sb.append(".");
        }
        
        if(schema != null) {
            sb.append(schema);
            sb.append(".");
        }
        
        sb.append(tableName);
        
        sb.append(" WHERE ");
        
        sb.append(keys.toString());
        
        return sb.toString();
    }
    
    /**
     * SET lists the value columns first and WHERE the key columns after, which is the binding
     * order update relies on: values NAME, PRICE and key ID give UPDATE T SET "NAME" = ?, "PRICE"
     * = ? WHERE "ID" = ?, so ID is parameter 3.
     */
    private static String buildUpdate(final String tableName, final String catalog, final String schema, final Field[] keyFields, final Field[] valueFields, String qualifier) {
        StringBuilder values = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        
        for(int i = 0; i < keyFields.length; ++i) {
            keys.append(qualifier).append(keyFields[i].getName().toUpperCase()).append(qualifier);
            keys.append(" = ?");
            if(i+1 < keyFields.length) keys.append(" AND ");
        }

        for(int i = 0; i < valueFields.length; ++i) {
            values.append(qualifier).append(valueFields[i].getName().toUpperCase()).append(qualifier);
            values.append(" = ?");
            if(i+1 < valueFields.length) values.append(", ");
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("UPDATE ");
        if(catalog != null) {
            sb.append(catalog);
            sb.append(".");
        }
        
        if(schema != null) {
            sb.append(schema);
            sb.append(".");
        }
        
        sb.append(tableName);

        sb.append(" SET ");
        sb.append(values.toString());
        sb.append(" WHERE ");
        sb.append(keys.toString());
        
        return sb.toString();
    }
    
    /**
     * Identity columns are left out so the database assigns them: fields ID (identity), NAME,
     * PRICE give INSERT INTO T ("NAME", "PRICE") VALUES (?, ?).
     */
    private static String buildInsert(final String tableName, final String catalog, final String schema, final Field[] fields, String qualifier) {
        StringBuilder sb = new StringBuilder("INSERT INTO ");
        StringBuilder names = new StringBuilder();
        StringBuilder qMarks = new StringBuilder();
        
        
        if(catalog != null) {
            sb.append(catalog);
            sb.append(".");
        }
        
        if(schema != null) {
            sb.append(schema);
            sb.append(".");
        }
        
        sb.append(tableName);
        
        sb.append(" ");
        
        for(int i = 0; i < fields.length; ++i) {
            if(fields[i].isIdentity()) continue;
            
            // Separators are added only once a column has been written, so a skipped identity
            // column at the front leaves no leading comma.
            if(qMarks.length() > 0) {
                names.append(", ");
                qMarks.append(", ");
            }
            names.append(qualifier).append(fields[i].getName().toUpperCase()).append(qualifier);
            qMarks.append("?");
        }
        
        sb.append("(");
        sb.append(names.toString());
        sb.append(") VALUES (");
        sb.append(qMarks.toString());
        sb.append(")");
        
        return sb.toString();
    }
    
    /**
     * Builds the DDL from the fields in order, e.g. key ID as BIGINT identity plus NAME as
     * VARCHAR(20) gives CREATE TABLE T ("ID" BIGINT IDENTITY, "NAME" VARCHAR(20), PRIMARY KEY
     * (ID)).
     */
    private static String buildCreateTable(String tableName, Field[] fields, String qualifier) {
        //TODO add schema & catalog
    	boolean hasKeys = false;
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(tableName);
        sb.append(" (");
        
        for(int i = 0; i < fields.length; ++i) {
            if(fields[i].isKey()) hasKeys = true;
            sb.append(qualifier).append(fields[i].getName().toUpperCase()).append(qualifier);
            sb.append(" ");
            sb.append(typeDef(fields[i]));
            if(fields[i].isIdentity()) {
                sb.append(" ");
                sb.append("IDENTITY");
            }
            if(i+1 < fields.length) sb.append(", ");
        }
        
        if(hasKeys) {
            sb.append(", PRIMARY KEY (");
            for(int k = 0; k < fields.length; ++k) {
                if(fields[k].isKey()) {
                    sb.append(fields[k].getName().toUpperCase()).append(", ");
                }
            }
            // Removes the ", " that follows the last key name.
            sb.delete(sb.length() - 2, sb.length());
            sb.append(")");
        }
        
        sb.append(")");
        
        return sb.toString();
    }
    
    /**
     * Used only by load; any java.util.Date, subclasses included, is bound as a Timestamp so the
     * time of day is kept.
     */
    private static void setObject(final PreparedStatement stmt, final int idx, Object value) throws SQLException {
        if(value instanceof Date) value = new Timestamp(((Date) value).getTime());
        stmt.setObject(idx, value);
    }
    
    /**
     * Returns every row of the table or function result.
     */
    public T[] load() {
        return load(null, null, null, null);
    }
    
    /**
     * Returns null when nothing matches; with several matches the element returned comes from a
     * HashSet-backed array, so which one is not fixed.
     */
    public T load(final Object key) {
    	final T[] objs = load(key, null, null, null);
    	if(objs != null && objs.length != 0) return objs[0];
    	else return null;
    }

    /**
     * A non-null key takes precedence and uses the keyed select; otherwise fields, operations and
     * values are parallel arrays forming a filter, and with no filter the shared full select runs.
     */
    protected T[] load(final Object key, final Field[] fields, final String[] operations, final Object[] values) {
        if(key != null && selectByKey == null) throw new UnsupportedOperationException("The class stored is not keyed.");

		// Function arguments occupy the first parameters, so key and filter values bind after
		// them: with two function arguments a single key goes to position 3.
		final int funcArgCount = functionalArguments == null ? 0 : functionalArguments.length;
        if(factory != null) {
            try {
                ResultSet rs = null;
                PreparedStatement mySelect = null;
                
                if(key != null) {
                    // A composite key must be an Object[] in key-field order; elements that are
                    // IndexedListenableObject are bound by their own key.
                    if(keyFields.length != 1) {
                        Object[] keyArray = (Object[]) key;
                        for(int i = 0; i < keyArray.length; ++i) {
                            if(keyArray[i] instanceof IndexedListenableObject)
                                setObject(selectByKey, funcArgCount + i+1, ((IndexedListenableObject) keyArray[i]).getKey());
                            else
                                setObject(selectByKey, funcArgCount + i+1, keyArray[i]);
                        }
                    } else {
                        setObject(selectByKey, funcArgCount + 1, key);
                    }
                    lastStatement = selectByKey.toString();
                    rs = selectByKey.executeQuery();
                } else {
                    // A filtered select depends on the caller's columns and operations, so it is
                    // prepared per call and closed after its rows are read.
                    if(fields != null && fields.length != 0) {
                        mySelect = connection.prepareStatement(
                                connection.nativeSQL(
                                    buildSelect(tableName, catalog, schema, JdbcStore.this.fields, qualifier, functionalArguments, fields, operations))
                        );

						if(functionalArguments != null)
							for(int i = 1; i <= functionalArguments.length; ++i) {
								mySelect.setObject(i, functionalArguments[i-1]);
							}

                        
                        for(int i = 0; i < fields.length; ++i) {
                            setObject(mySelect, funcArgCount + i + 1, values[i]);
                        }
                        
                        lastStatement = mySelect.toString();
                        rs = mySelect.executeQuery();
                    } else {
                        lastStatement = select.toString();
                        rs = select.executeQuery();
                    }
                }
                
                // Rows whose objects are equal collapse into one entry, and the result order is
                // not the query order.
                Set<T> objects = new HashSet<T>();
                // The same array is refilled for each row, so the factory must not keep a
                // reference to it between calls.
                Object[] vals = new Object[rs.getMetaData().getColumnCount()];
                
                while(rs.next()) {
                    for(int i = 0; i < vals.length; ++i) {
                        vals[i] = rs.getObject(i+1);
                       
                        // Trimming removes padding such as that of fixed-length CHAR columns
                        // before the value reaches the factory.
                        if(vals[i] instanceof String) vals[i] = ((String) vals[i]).trim();
                    }
                    
                    T o = factory.construct(vals);
                    objects.add(o);
                }
                
                if(mySelect != null) mySelect.close();
                
                // toArray allocates a correctly sized array of the element class from this
                // zero-length one.
                return objects.toArray((T[]) Array.newInstance(clazz, 0));
            } catch(SQLException sqle) {
                System.err.println(lastStatement);
                throw new RuntimeException(sqle);
            }
        }
        else
            throw new IllegalStateException("I don't have a Factory with which to create Objects.");
    }

    /**
     * Binds each key field in order to the delete statement, converting values the same way update
     * does, and executes it.
     */
    public void remove(T t) {
        if(readOnly) throw new UnsupportedOperationException("This JdbcStore is readonly");

        Object o = null;
        Field f = null;
        int sqlType = 0;
        try {
            for(int i = 0; i < keyFields.length; ++i) {
                f = keyFields[i];
                sqlType = f.getSqlType();
                
                o = keyFields[i].getAccessor().invoke(t, empty);
                
                if(o instanceof IndexedListenableObject) o = ((IndexedListenableObject) o).getKey();
                
                // A SQLStorable value supplies both the JDBC type and the value actually bound in
                // place of the field's own type.
                if(o instanceof SQLStorable) {
                    sqlType = ((SQLStorable) o).getSqlType();
                    o = ((SQLStorable) o).getSqlValue();
                }
                
                if(o instanceof java.util.Date) o = new Timestamp(((java.util.Date)o).getTime());
                // Null keys are bound with setNull using the field's type, or the type the value
                // reported.
                if(o == null)   delete.setNull(i+1, sqlType);
                else            delete.setObject(i+1, o, sqlType);
            }
            
            lastStatement = delete.toString();
            delete.execute();
        } catch(SQLException sqle) {
            System.err.println("Trying to delete type "+sqlType+" \""+f.getName()+"\" "+o);
            throw new RuntimeException(sqle);
        } catch(IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Shared zero-length argument array for invoking the no-argument accessors.
     */
    private static final Object[] empty = new Object[0];
    
    public void save(T t) {
        _save(t);
    }
    
    /**
     * Saves each element in iteration order and stops at the first failure, leaving the rest
     * unsaved.
     */
    public void saveAll(Collection<? extends T> c) {
        for(T t : c) save(t);
    }
    
    /**
     * Binds every non-identity field to the insert, runs it, then writes a generated identity
     * value back into the object through its setter.
     */
    private void _save(T t) {
        if(readOnly) throw new UnsupportedOperationException("This JdbcStore is readonly");

        Object o = null;
        Field f = null;
        int sqlType = 0;
        Field identityField = null;
        
        try {
            // Counts identity fields passed so far so parameter positions match buildInsert's
            // columns: with ID (identity), NAME, PRICE, NAME binds at 2-1=1 and PRICE at 3-1=2.
            int skipped = 0;
            
            for(int i = 0; i < fields.length; ++i) {
                f = fields[i];
                
                // Only one identity field is accepted; a second throws IllegalArgumentException,
                // which the catch below wraps in RuntimeException.
                if(f.isIdentity()) {
                    if(identityField != null)
                        throw new IllegalArgumentException("I already have an identity field ("+identityField.getName()+") so I can't use ("+f.getName()+")");
                    identityField = f;
                    skipped++;
                } else {
                    o = f.getAccessor().invoke(t, empty);
                    sqlType = f.getSqlType();
                    if(o instanceof IndexedListenableObject) o = ((IndexedListenableObject) o).getKey();
                    
                    if(o instanceof SQLStorable) {
                        sqlType = ((SQLStorable) o).getSqlType();
                        o = ((SQLStorable) o).getSqlValue();
                    }
                    
                    if(o instanceof java.util.Date) o = new Timestamp(((java.util.Date) o).getTime());
                    // An enum is stored as its toString text only when the column is declared
                    // VARCHAR; otherwise it is bound unchanged.
                    if(o instanceof Enum && fields[i].getSqlType() == Types.VARCHAR) o = o.toString();
                    
                    if(o == null) insert.setNull(i+1-skipped, sqlType);
                    else {
						// NaN numbers are rejected with the field name before any binding of that
						// value reaches the database.
						if( o instanceof Number && Double.isNaN(((Number) o).doubleValue()))
							throw new RuntimeException("NaN found for " + fields[i].getName());

						insert.setObject(i+1-skipped, o, sqlType);
					}
                }
            }
            
            lastStatement = insert.toString();
            insert.execute();
            
            // The setter name is the accessor's name with its first letter replaced by "s", e.g.
            // getId becomes setId, and it must take the accessor's return type.
            if(identityField != null) {
                Method setter = t.getClass().getMethod("s"+identityField.getAccessor().getName().substring(1), 
                        new Class[] { identityField.getAccessor().getReturnType() });
                
                // The identity value is read as an int either from the insert's generated keys or,
                // when those are unsupported, from the identity query.
                if(connection.getMetaData().supportsGetGeneratedKeys()) {
                    ResultSet keys = insert.getGeneratedKeys();
                    if(keys.next())
                        setter.invoke(t, keys.getInt(1));
                    else
                        throw new RuntimeException("I did not get back a generated identity key");
                } else {
                    lastStatement = identityStatement.toString();
                    ResultSet rs = identityStatement.executeQuery();
                    rs.next();
                    int id = rs.getInt(1);
                    setter.invoke(t, id);
                }
            }
        } catch(SQLException sqle) {
            throw new RuntimeException(sqle);
        } catch(IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Factory used by load to build objects; null until setFactory is called.
     */
    public Factory<T> getFactory() {
        return factory;
    }

    public void setFactory(Factory<T> f) {
        this.factory = f;
    }

    /**
     * Binds non-key values to positions 1..n of the SET clause and key values after them, matching
     * buildUpdate: two non-key fields and one key put the key at position 3.
     */
    public void update(T t) {
        if(readOnly) throw new UnsupportedOperationException("This JdbcStore is readonly");
        
        Object o = null;
        Field f = null;
        int sqlType = 0;
        try {
            for(int i = 0; i < nonKeyFields.length; ++i) {
                f = nonKeyFields[i];
                
                sqlType = nonKeyFields[i].getSqlType();
                
                o = nonKeyFields[i].getAccessor().invoke(t, empty);
                
                if(o instanceof IndexedListenableObject) o = ((IndexedListenableObject) o).getKey();
                
                if(o instanceof SQLStorable) {
                    sqlType = ((SQLStorable) o).getSqlType();
                    o = ((SQLStorable) o).getSqlValue();
                }
                
                if(o instanceof java.util.Date) o = new Timestamp(((java.util.Date)o).getTime());
                if(o == null)   update.setNull(i+1, sqlType);
                else            update.setObject(i+1, o, sqlType);
            }

            // Key values go after all non-key values, so position is nonKeyFields.length plus the
            // key's index plus one.
            for(int i = 0; i < keyFields.length; ++i) {
                f = keyFields[i];
                sqlType = f.getSqlType();
                
                o = keyFields[i].getAccessor().invoke(t, empty);
                
                if(o instanceof IndexedListenableObject) o = ((IndexedListenableObject) o).getKey();
                
                if(o instanceof SQLStorable) {
                    sqlType = ((SQLStorable) o).getSqlType();
                    o = ((SQLStorable) o).getSqlValue();
                }
                
                if(o instanceof java.util.Date) o = new Timestamp(((java.util.Date)o).getTime());
                if(o == null) {
                    update.setNull(nonKeyFields.length+i+1, sqlType);
                } else {
                    update.setObject(nonKeyFields.length+i+1, o, sqlType);
				}
            }
            
            lastStatement = update.toString();
            update.execute();
        } catch(SQLException sqle) {
            // Prints the field, type and value being bound when the update fails.
            System.err.println("Trying to update type "+sqlType+" \""+f.getName()+"\" "+o);
            throw new RuntimeException(sqle);
        } catch(IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

}
