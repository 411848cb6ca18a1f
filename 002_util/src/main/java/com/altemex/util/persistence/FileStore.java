/*
 * Read-only Store that loads objects of T from a tab-separated text file, one object per line.
 * load splits each line and converts each field to the class at the same position in schema. It
 * then hands the values to the Factory, which must be set first. The resulting array is held
 * weakly and reused until it is collected or the file's modification time changes. load(key) scans
 * that array for a matching key, and every write method throws UnsupportedOperationException.
 */
package com.altemex.util.persistence;

import com.altemex.util.model.table.IndexedListenableObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FileStore<T> implements Store<T>
{

	private Factory<T> factory;
	private long lastFileModified = 0;

	private final File file;
	private final Class<T> clazz;
	private final Class<?>[] schema;
	/**
	 * Held weakly so the loaded array can be reclaimed, which forces a reread on the next load.
	 */
	private WeakReference<T[]> cache = null;

	public FileStore( final Class<T> clazz, final File file, final Class<?>[] schema )
	{
		this.file = file;
		this.clazz = clazz;
		this.schema = schema;
	}

	/**
	 * Rules, in order: the text NULL is null for any class; String columns keep the text as is,
	 * even when empty; an empty field is null for other classes; Character takes the first char;
	 * unlisted classes throw. Bad numbers raise NumberFormatException.
	 */
	private static final Object typeIt( final String arg, final Class<?> cls )
	{
		if ( "NULL".equals( arg ) )
		{
			return null;
		}

		if ( String.class.equals( cls ) )
		{
			return arg;
		}
		if ( "".equals( arg ) )
		{
			return null;
		}
		if ( Double.class.equals( cls ) )
		{
			return Double.valueOf( arg );
		}
		if ( Float.class.equals( cls ) )
		{
			return Float.valueOf( arg );
		}
		if ( Integer.class.equals( cls ) )
		{
			return Integer.valueOf( arg );
		}
		if ( Long.class.equals( cls ) )
		{
			return Long.valueOf( arg );
		}
		if ( Byte.class.equals( cls ) )
		{
			return Byte.valueOf( arg );
		}
		if ( Character.class.equals( cls ) )
		{
			return arg.charAt( 0 );
		}
		throw new RuntimeException( "I don't know how to convert from String to " + cls );
	}

	private final Object[] typeIt( final String[] args )
	{
		final Object[] vals = new Object[args.length];
		for ( int i = 0; i < args.length; i++ )
		{
			// Fields match schema by position, so a line with more fields than schema entries
			// fails here with an index error.
			vals[i] = typeIt( args[i], this.schema[i] );
		}

		return vals;
	}

	@Override
	public T[] load()
	{
		if ( this.factory == null )
		{
			throw new IllegalStateException( "No factory has been set" );
		}
		if ( !( this.file == null || !this.file.exists() || !this.file.canRead() ) )
		{
			BufferedReader reader;

			T[] cache = this.cache == null ? null : this.cache.get();
			final long lastFileModified = this.file.lastModified();
			if ( cache == null || lastFileModified != this.lastFileModified )
			{
				// A set, so objects that are equal are kept once and file order is lost.
				final Set<T> objects = new HashSet<T>();
				try
				{
					reader = new BufferedReader( new FileReader( this.file ) );
					String line = "";
					while ( ( line = reader.readLine() ) != null )
					{
						// The -1 limit keeps trailing empty fields, so a\t\t splits into three
						// fields instead of one.
						final Object[] vals = typeIt( line.split( "\t", -1 ) );

						final T o = this.factory.construct( vals );

						objects.add( o );
					}

					reader.close();
				}
				catch ( final FileNotFoundException e )
				{
					throw new RuntimeException( e );
				}
				catch ( final IOException e )
				{
					throw new RuntimeException( e );
				}
				this.lastFileModified = this.file.lastModified();

				cache = objects.toArray( ( T[] )Array.newInstance( this.clazz, 0 ) );
				this.cache = new WeakReference<T[]>( cache );
			}

			return cache;
		}
		// A null, missing or unreadable file throws instead of returning an empty array.
		throw new RuntimeException( "cannot read file " + this.file );
	}

	@Override
	public void remove( final T t )
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void saveAll( final Collection<? extends T> t )
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void save( final T t )
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void setFactory( final Factory<T> f )
	{
		this.factory = f;

	}

	@Override
	public Factory<T> getFactory()
	{
		return this.factory;
	}

	@Override
	public void update( final T t )
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public T load( final Object key )
	{
		// Only IndexedListenableObject types carry a key to compare. A null key returns null
		// without loading.
		if ( !IndexedListenableObject.class.isAssignableFrom( this.clazz ) )
		{
			throw new IllegalStateException( this.clazz.getSimpleName() + " is not appropriate." );
		}
		if ( key == null )
		{
			return null;
		}

		for ( final T t : load() )
		{
			if ( key.equals( ( ( IndexedListenableObject )t ).getKey() ) )
			{
				return t;
			}
		}
		return null;
	}
}
