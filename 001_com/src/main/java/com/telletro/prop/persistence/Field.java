/*
 * Describes one persisted property: the getter that reads it, a length, a column name, whether it
 * is part of the key, an identity flag and a java.sql.Types code. Every constructor ends in the
 * six-argument one. Those given a class and a getter name look up a public no-argument method with
 * getMethod. Those given no SQL type infer it from the getter's return type through inferSqlType.
 * All fields are final, so a Field does not change once built.
 */
package com.telletro.prop.persistence;

import com.telletro.prop.ReflectionTools;

import java.lang.reflect.Method;
import java.util.Date;

public class Field {

    private final Method accessor;
    private final int length;
    private final String name;
    private final boolean key;
    private final boolean identity;
    private final int sqlType;

    /**
     * Throws NoSuchMethodException when clazz has no public no-argument method of that name.
     */
    public Field(Class<?> clazz, String accessorName, int length, String name, boolean key) throws SecurityException, NoSuchMethodException {
        this(clazz.getMethod(accessorName),length,name,key);
    }

    public Field(Class<?> clazz, String accessorName, int length, String name, boolean key, boolean identity) throws SecurityException, NoSuchMethodException {
        this(clazz.getMethod(accessorName),length,name,key,identity);
    }

    /**
     * Compares against wrapper classes, so the class first goes through
     * ReflectionTools.boxedIfPrimitive. Checks run in order, so an SQLStorable type maps to
     * Types.NULL even if it is also an enum. Double and Float both give FLOAT, and Byte gives
     * SMALLINT. Date matches only java.util.Date itself, not subclasses, and any other type throws
     * IllegalArgumentException.
     */
    private final static int inferSqlType(Class<?> clazz) {
        clazz=ReflectionTools.boxedIfPrimitive(clazz);
        if (SQLStorable.class.isAssignableFrom(clazz)) return java.sql.Types.NULL;
        if (String.class.equals(clazz)) return java.sql.Types.VARCHAR;
        if (Boolean.class.equals(clazz)) return java.sql.Types.BOOLEAN;
        if (Character.class.equals(clazz)) return java.sql.Types.CHAR;
        if (Date.class.equals(clazz)) return java.sql.Types.TIMESTAMP;
        if (Double.class.equals(clazz)) return java.sql.Types.FLOAT;
        if (Float.class.equals(clazz)) return java.sql.Types.FLOAT;
        if (Long.class.equals(clazz)) return java.sql.Types.BIGINT;
        if (Integer.class.equals(clazz)) return java.sql.Types.INTEGER;
        if (Byte.class.equals(clazz)) return java.sql.Types.SMALLINT;
        if (clazz.isEnum()) return java.sql.Types.VARCHAR;
        throw new IllegalArgumentException("I can't infer an SQL type for java type "+clazz);
    }

    /**
     * The identity flag defaults to false here.
     */
    public Field(Method accessor, int length, String name, boolean key) {
    	this(accessor,length,name,key,false);
    }

    public Field(Method accessor, int length, String name, boolean key, boolean identity) {
        this(inferSqlType(accessor.getReturnType()),accessor,length,name,key,identity);
    }

    public Field(int sqlType, Class<?> clazz, String accessorName, int length, String name, boolean key) throws SecurityException, NoSuchMethodException {
        this(sqlType,clazz.getMethod(accessorName),length,name,key,false);
    }

    public Field(int sqlType, Class<?> clazz, String accessorName, int length, String name, boolean key, boolean identity) throws SecurityException, NoSuchMethodException {
        this(sqlType,clazz.getMethod(accessorName),length,name,key,identity);
    }

    public Field(int sqlType, Method accessor, int length, String name, boolean key, boolean identity) {
        this.accessor = accessor;
        this.length = length;
        this.name = name;
        this.key = key;
        this.sqlType = sqlType;
        this.identity = identity;
    }

    public Method getAccessor() {
        return accessor;
    }

    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public boolean isKey() {
        return key;
    }

    public int getSqlType() {
        return sqlType;
    }

    public boolean isIdentity() {
        return identity;
    }


}
