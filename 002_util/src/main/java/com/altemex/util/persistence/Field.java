/*
 * Describes one persisted property: the public no-argument getter that reads it, a length, a
 * column name, key and identity flags, and a java.sql.Types code. Every constructor ends in the
 * six-argument one. Constructors taking a class and an accessor name look the getter up with
 * getMethod. Constructors without an explicit SQL type infer it from the getter's return type.
 */
package com.altemex.util.persistence;

import com.altemex.util.ReflectionTools;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.Date;

public class Field
{
	private final Method	accessor;
	private final int		length;
	private final String	name;
	private final boolean	key;
	private final boolean	identity;
	private final int		sqlType;

	public Field(	final Class<?> clazz,
					final String accessorName,
					final int length,
					final String name,
					final boolean key )
			throws SecurityException,
			NoSuchMethodException
	{
		// getMethod finds only public methods, here with no parameters, and throws
		// NoSuchMethodException otherwise.
		this( clazz.getMethod( accessorName ), length, name, key );
	}

	public Field(	final Class<?> clazz,
					final String accessorName,
					final int length,
					final String name,
					final boolean key,
					final boolean identity )
			throws SecurityException,
			NoSuchMethodException
	{
		this( clazz.getMethod( accessorName ), length, name, key, identity );
	}

	/**
	 * Boxes primitives, then maps the class to a Types code by exact class match, so a subclass of
	 * Date is not matched. An int getter becomes Integer and gives INTEGER, a byte getter gives
	 * SMALLINT, and any enum gives VARCHAR. Anything implementing SQLStorable gives NULL, since
	 * that test comes first. Any other type throws IllegalArgumentException.
	 */
	private static final int inferSqlType( Class<?> clazz )
	{
		clazz = ReflectionTools.boxedIfPrimitive( clazz );
		if ( SQLStorable.class.isAssignableFrom( clazz ) )
		{
			return Types.NULL;
		}
		if ( String.class.equals( clazz ) )
		{
			return Types.VARCHAR;
		}
		if ( Boolean.class.equals( clazz ) )
		{
			return Types.BOOLEAN;
		}
		if ( Character.class.equals( clazz ) )
		{
			return Types.CHAR;
		}
		if ( Date.class.equals( clazz ) )
		{
			return Types.TIMESTAMP;
		}
		if ( Double.class.equals( clazz ) )
		{
			return Types.FLOAT;
		}
		if ( Float.class.equals( clazz ) )
		{
			return Types.FLOAT;
		}
		if ( Long.class.equals( clazz ) )
		{
			return Types.BIGINT;
		}
		if ( Integer.class.equals( clazz ) )
		{
			return Types.INTEGER;
		}
		if ( Byte.class.equals( clazz ) )
		{
			return Types.SMALLINT;
		}
		if ( clazz.isEnum() )
		{
			return Types.VARCHAR;
		}

		throw new IllegalArgumentException( "I can't infer an SQL type for java type " + clazz );
	}

	public Field( final Method accessor, final int length, final String name, final boolean key )
	{
		// Identity defaults to false.
		this( accessor, length, name, key, false );
	}

	public Field( final Method accessor, final int length, final String name, final boolean key, final boolean identity )
	{
		this( inferSqlType( accessor.getReturnType() ), accessor, length, name, key, identity );
	}

	public Field(	final int sqlType,
					final Class<?> clazz,
					final String accessorName,
					final int length,
					final String name,
					final boolean key )
			throws SecurityException,
			NoSuchMethodException
	{
		// Passing the SQL type explicitly skips inference, so return types that inferSqlType
		// rejects can still be used.
		this( sqlType, clazz.getMethod( accessorName ), length, name, key, false );
	}

	public Field(	final int sqlType,
					final Class<?> clazz,
					final String accessorName,
					final int length,
					final String name,
					final boolean key,
					final boolean identity )
			throws SecurityException,
			NoSuchMethodException
	{
		this( sqlType, clazz.getMethod( accessorName ), length, name, key, identity );
	}

	public Field(	final int sqlType,
					final Method accessor,
					final int length,
					final String name,
					final boolean key,
					final boolean identity )
	{
		this.accessor = accessor;
		this.length = length;
		this.name = name;
		this.key = key;
		this.sqlType = sqlType;
		this.identity = identity;
	}

	public Method getAccessor()
	{
		return this.accessor;
	}

	public int getLength()
	{
		return this.length;
	}

	public String getName()
	{
		return this.name;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public int getSqlType()
	{
		return this.sqlType;
	}

	public boolean isIdentity()
	{
		return this.identity;
	}

}
