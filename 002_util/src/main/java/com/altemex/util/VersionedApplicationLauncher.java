/*
 * Starts an application through a new ApplicationClassLoader built from the class path, loading
 * ApplicationLauncher inside it and calling it by reflection. main hands off to the launcher's
 * static main, naming the application by a system property. launch instead instantiates the
 * launcher, calls its launch method and listens for class changes. Each change starts a
 * MaybeKiller thread that asks the running launcher whether to end and, on a yes, calls launch
 * again with a fresh loader.
 */
package com.altemex.util;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VersionedApplicationLauncher {
	/**
	 * Holds what is needed to query the old launcher and relaunch the same application with the
	 * same arguments.
	 */
	private static class MaybeKiller implements Runnable {
		private Object applicationLauncher;
		private String applicationName;
		private String[] args;
		private Class applicationLauncherClass;
		private ReferenceQueue rq = new ReferenceQueue();
		
		private WeakReference<Object> applicationClassLoader;
		private Object strApplicationClassLoader;
		
		MaybeKiller(Object applicationClassLoader,Class applicationLauncherClass, Object applicationLauncher, String applicationName, String[] args) {
			this.applicationLauncher = applicationLauncher;
			this.applicationName= applicationName;
			this.args=args;
			this.applicationLauncherClass=applicationLauncherClass;
			this.strApplicationClassLoader = applicationClassLoader;
			this.applicationClassLoader = new WeakReference<Object>(applicationClassLoader,rq);
		}

		public void run() {
			try {
				Method m = applicationLauncherClass
					.getMethod(
						"maybeEndProgram",
						new Class[] {
								String.class
						}
					);

				// Only a Boolean.TRUE answer to the prompt triggers the relaunch; false, null or
				// anything else leaves the program running.
				if(
						Boolean.TRUE.equals(
							m.invoke(
								applicationLauncher,
								new Object[] { "There is a new version available.  Would you like to restart with the new version?" }
							)
						)
				) {
					
					// These are dropped before launch so this runnable no longer holds the old
					// launcher, its class or its loader strongly.
					applicationLauncher=null;
					applicationLauncherClass=null;
					strApplicationClassLoader=null;
					launch(applicationName,args);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Loads every .dll file in directory f by its name minus the last four characters, so foo.dll
	 * becomes foo; anything that is not a directory is ignored.
	 */
	private static void _loadLibraries(File f) {
		if(!f.isDirectory()) {
			return;
		}
	
		File[] files = f.listFiles();
		for(File f1 : files) {
			if(f1.getName().endsWith(".dll")) {
				try {
					System.loadLibrary(f1.getName().substring(0,f1.getName().length()-4));
					System.err.println(new StringBuilder("I loaded...").append(f1.getName()).toString());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Scans the working directory, then each java.library.path entry.
	 */
	private static void loadLibraries() {
		_loadLibraries(new File("."));
		String[] paths = System.getProperty("java.library.path").split(File.pathSeparator);
		for(String p : paths) {
			_loadLibraries(new File(p));
		}
	}
	
	private static final String[] exceptions = { "com.altemex.util.util.Environment" };
	private static final String[] sentinels = { "com.altemex.util.Application" };

	public static void launch(final String applicationName, final String[] args) throws SecurityException, NoSuchMethodException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException {
		
		final ApplicationClassLoader acl = new ApplicationClassLoader(
				System.getProperty("java.class.path"),
				"com.mdpnp",
				exceptions,
				new String[] {
						applicationName
				}
		);

		final Class cls = Class.forName("com.altemex.util.ApplicationLauncher",true,acl);

		Method m = cls.getMethod("launch", new Class[] { String.class,String[].class } );

		final Object applicationLauncher = cls.newInstance();
		
		// Captures this call's loader, class, instance and arguments, so each reported change
		// targets this particular launch.
		acl.setListener(new ApplicationClassLoaderListener() {
			public void classDefinitionChanged(String clazz) {
				System.err.println(new StringBuilder("Class Changed:").append(clazz).toString());
				new Thread(new MaybeKiller(acl,cls,applicationLauncher,applicationName,args)).start();
			}
		});
		// Set before the invoke so code that consults the context class loader sees acl.
		Thread.currentThread().setContextClassLoader(acl);

		m.invoke(applicationLauncher, new Object[] { applicationName, args} );
		m=null;
	}
	
	public static void main(String[] args) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		final ApplicationClassLoader acl = new ApplicationClassLoader(
				System.getProperty("java.class.path"),
				"com.altemex.util",
				exceptions,
				new String[] {
						System.getProperty("com.altemex.util.application.impl")
				}
		);

		final Class cls = Class.forName("com.altemex.util.ApplicationLauncher",true,acl);

		Method m = cls.getMethod("main", new Class[] { String[].class } );
		Thread.currentThread().setContextClassLoader(acl);

		m.invoke(null, new Object[] { args } );
	}
}
