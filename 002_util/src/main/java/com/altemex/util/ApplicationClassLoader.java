/*
 * Loads the classes of one package prefix itself, so they do not come from the parent loader. The
 * constructor indexes every .class file found in directories and jars of a classpath string. Names
 * outside the prefix, or listed as exceptions, use normal parent delegation. The file or jar
 * holding a class named as a sentinel is added to a FileMonitor, and a change to it is reported to
 * the listener as that class name. The listener must be set before any monitored file changes.
 */
package com.altemex.util;

import com.altemex.util.io.FileListener;
import com.altemex.util.io.FileMonitor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ApplicationClassLoader extends ClassLoader implements FileListener
{
	/**
	 * Maps a dotted class name to the canonical path of its .class file or to its jar's name; a
	 * later put for the same name replaces the earlier one.
	 */
	Map<String,String> classToLocation = new HashMap<String,String>();
	Set<String> exceptions = new HashSet<String>();
	Set<String> sentinelClasses = new HashSet<String>();
	/**
	 * Translates a change event back to a class name; for a jar the key is the whole jar, so the
	 * last sentinel found in it wins.
	 */
	Map<File,String> sentinelFiles = new HashMap<File,String>();
	FileMonitor fileMonitor = new FileMonitor(5000);
	ApplicationClassLoaderListener listener;
	
	private String localPackage;
	
	private void map(String className, String location)
	{
		classToLocation.put(className, location);
	}
	
	private void mapDirectory(File directory)
	{
		if (directory.isDirectory())
		{
			for (File child : directory.listFiles())
			{
				_mapFile("", child);
			}
		}
		else
		{
			return;
		}
	}
	/**
	 * parent accumulates the dotted package: root/com/x/Foo.class goes through _mapFile("", com),
	 * then ("com.", x), then ("com.x.", Foo.class), giving "com.x.Foo"; the 6 removed characters
	 * are ".class".
	 */
	private void _mapFile(String parent, File file)
	{		
		if (file.isDirectory())
		{
			for (File child : file.listFiles())
			{
				_mapFile(parent+file.getName()+".",child);
			}
		}
		else if (file.isFile() && file.getName().endsWith(".class"))
		{
			try {
				String name = parent + file.getName().substring(0, file.getName().length()-6);
				map(name, file.getCanonicalPath());
				if (sentinelClasses.contains(name))
				{
					System.err.println("Monitoring:" + file.getCanonicalPath());
					fileMonitor.addFile(file);
					sentinelFiles.put(file, name);
				}
			} 
			catch (IOException e) {
				;
			}
		}
	}
	
	private void mapJar(JarFile jar, File file)
	{
		Enumeration<JarEntry> e = jar.entries();
		while (e.hasMoreElements())
		{
			JarEntry jarEntry = e.nextElement();
			if (!jarEntry.isDirectory() && jarEntry.getName().endsWith(".class"))
			{
				// The entry "com/x/Foo.class" becomes "com.x.Foo".
				String name = jarEntry.getName().substring(0, jarEntry.getName().length()-6).replaceAll("\\/", ".");
				map(name, jar.getName());
				if (sentinelClasses.contains(name))
				{
					System.err.println("Monitoring:" + file.getName());
					fileMonitor.addFile(file);
					sentinelFiles.put(file, name);
				}
			}
		}
	}
	
	private void mapClassPath(String classpath)
	{
		String[] entries = classpath.split(File.pathSeparator);
		// Entries are walked last to first and later map calls overwrite earlier ones, so a class
		// present in several entries resolves to the earliest one. Unreadable jars are skipped
		// silently, and missing paths are skipped with a message.
		for (int i = entries.length - 1; i >= 0; i--)
		{
			File file = new File(entries[i]);
			if (file.isDirectory())
			{
				mapDirectory(file);
			}
			else if (file.isFile())
			{
				JarFile j = null;
				try {
					j = new JarFile(file);
				} catch (IOException e) {
					;
					continue;
				}
				mapJar(j, file);
			}
			else
			{
				System.err.println("Ignoring classpath entry at:" + entries[i]);
			}
				
		}
	}
	
	public ApplicationClassLoader(String classpath, String localPackage, String[] exceptions, String[] sentinelClasses)
	{
		this.localPackage = localPackage;
		this.exceptions.addAll(java.util.Arrays.asList(exceptions));
		this.sentinelClasses.addAll(java.util.Arrays.asList(sentinelClasses));
		
		mapClassPath(classpath);
		fileMonitor.addListener(this);
	}
	/**
	 * Uses a plain string prefix: with localPackage "com.x.app", both "com.x.app.Main" and
	 * "com.x.apps.Y" are loaded here. Everything else uses the default parent-first loadClass.
	 */
	public synchronized Class<?> loadClass(String name) throws ClassNotFoundException
	{
		Class cls = null;
		if (name.startsWith(localPackage) && !exceptions.contains(name))
		{
			cls = findClass(name);
		}
		else
		{
			cls = super.loadClass(name);
		}
		return cls;
	}
	protected synchronized Class<?> findClass(String name) throws ClassNotFoundException
	{
		Class cls = null;
		// A class already defined by this loader is returned as is, so each name is defined at
		// most once per loader.
		cls = findLoadedClass(name);
		
		if (cls == null)
		{
			if (classToLocation.containsKey(name))
			{
				String src = classToLocation.get(name);
				// Locations ending in ".jar" are read as jar entries; every other location is read
				// as a loose class file.
				if (src.endsWith(".jar"))
				{
					JarFile jf = null;
					try {
						jf = new JarFile(src);
						
						String fileName = name.replaceAll("\\.", "\\/") + ".class";
						ZipEntry jarEntry = jf.getEntry(fileName);
						
						if (jarEntry == null)
						{
							throw new ClassNotFoundException("Couldn't find " + name + " in " + jf.getName());
						}
						InputStream is = jf.getInputStream(jarEntry);
						DataInputStream dis = new DataInputStream(is);
						
						// The buffer is sized from the entry's recorded size, and readFully fills
						// it exactly or throws.
						byte[] b = new byte[(int)jarEntry.getSize()];
						dis.readFully(b);
						dis.close();
						
						cls = defineClass(name, b, 0, b.length);

						jf.getEntry(src);
					} catch (IOException e) {
					    throw new ClassNotFoundException("Could not read " + src, e);
					} finally {
						if (jf != null)
						{
							try {
								jf.close();
							} catch (IOException e) {
								;
							}
						}
					}

				}
				else
				{
					try {
						File file = new File(src);
						int size = (int)file.length();
						FileInputStream is = new FileInputStream(file);
						DataInputStream dis = new DataInputStream(is);
						byte[] b = new byte[size];
						dis.readFully(b);
						dis.close();
						
						cls = defineClass(name, b, 0, b.length);
						
					} catch (IOException e) {
						throw new ClassNotFoundException("Could not read " + src, e);
					}

				}
			}
			else
			{				
				// RMI stubs are expected to be resolved by the parent, so they are not reported
				if (name==null || !name.endsWith("_Stub"))
				{
					System.err.println(name + " cannot be found, trying my parent...");
				}
				cls = getParent().loadClass(name);
			}
		}
		
		return cls;
	}
	
	public void fileChanged(File file)
	{
		// Maps the changed file back to the sentinel class name given to the listener.
		listener.classDefinitionChanged(sentinelFiles.get(file));
	}

	public void setListener(ApplicationClassLoaderListener listener)
	{
		this.listener = listener;
	}

}
