package com.telletro.prop;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bootstrap the application.
 */
public class VersionedApplicationLauncher {
	/**
	 * Runs on its own thread after a class change. It asks the running launcher, through
	 * reflection, whether to end the program, and starts a new launch if the answer is yes.
	 */
	private static class MaybeKiller implements Runnable {
		private ReferenceQueue rq = new ReferenceQueue();

		private Object applicationLauncher;
		private String applicationName;
		private Class<?> applicationLauncherClass;
		private String[] args;
		private WeakReference<Object> applicationClassLoader;
		// Just a guard to make sure the classloader doesn't get GC'd while we
		// still need it.
		@SuppressWarnings("unused")
		private Object strApplicationClassLoader;

		MaybeKiller(Object applicationClassLoader,
				Class applicationLauncherClass, Object applicationLauncher,
				String applicationName, String[] args) {
			this.applicationLauncher = applicationLauncher;
			this.applicationName = applicationName;
			this.args = args;
			this.applicationLauncherClass = applicationLauncherClass;
			this.strApplicationClassLoader = applicationClassLoader;
			this.applicationClassLoader = new WeakReference(
					applicationClassLoader, rq);
		}

		public void run() {
			try {
				// maybeEndProgram is looked up by name with a single String parameter. Only a
				// Boolean.TRUE result causes a restart; any other result, null included, leaves
				// the application running.
				if (Boolean.TRUE.equals(this.applicationLauncherClass
						.getMethod("maybeEndProgram",
								new Class<?>[] { String.class }).invoke(
								this.applicationLauncher,
								"There is a new version available.  Would you like to restart with the new version?"))) {

					// The old launcher, its class and the strong loader reference are dropped, and
					// the listener is detached, before relaunching. After this, this object holds
					// the old loader only weakly.
					this.applicationLauncher = null;
					this.applicationLauncherClass = null;
					((ApplicationClassLoader) this.strApplicationClassLoader).setListener(null);
					this.strApplicationClassLoader = null;

					// launch builds a new ApplicationClassLoader, so the restarted application
					// gets a fresh loader.
					VersionedApplicationLauncher.launch(this.applicationName,
							this.args);

				}
			} catch (Exception e) {
				// Failures are printed, not rethrown, and this thread then ends.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads every ".dll" file in the directory by its name minus the four-character extension, so
	 * "foo.dll" loads as "foo". A path that is not a directory is skipped.
	 */
	private static void _loadLibraries(File directory) {

		if (false == directory.isDirectory()) {
			return;
		}

		for (File file : directory.listFiles()) {
			if (file.getName().endsWith(".dll")) {
				try {
					System.loadLibrary(file.getName().substring(0,
							file.getName().length() - 4));
					java.lang.System.err.println("I loaded..."
							+ file.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void loadLibraries() {

		// The current directory is searched first, then each java.library.path entry in order.
		_loadLibraries(new File("."));

		String[] paths = System.getProperty("java.library.path").split(
				File.pathSeparator);
		for (String p : paths) {
			_loadLibraries(new File(p));
		}

	}

	private final static String[] exceptions = new String[] { "com.telletro.prop.util.Environment" };
	private final static String[] sentinels = new String[] { "com.telletro.prop.Application" };

	/**
	 * Launch a new application. This is the primary static method of this
	 * class. It is used to launch a new application. It is also used by
	 * Applications that need to restart.
	 * 
	 * @param applicationName
	 *            Name of the application to run
	 * @param args
	 *            String[] of arguments to pass to Application
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 */
	public static void launch(final String applicationName, final String[] args)
			throws SecurityException, NoSuchMethodException,
			ClassNotFoundException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			InstantiationException {

		// Each launch gets its own loader. ApplicationLauncher is resolved and initialized through
		// it and is used only by reflection.
		final ApplicationClassLoader acl = new ApplicationClassLoader(
				System.getProperty("java.class.path"), "com.telletro",
				exceptions, new String[] { applicationName });
		final Class cls = Class.forName("com.telletro.prop.ApplicationLauncher",
				true, acl);
		Method m = cls.getMethod("launch", String.class, String[].class);
		final Object applicationLauncher = cls.newInstance();


		// Every change notification starts a separate MaybeKiller thread, so several changes can
		// start several prompts.
		acl.setListener(new ApplicationClassLoaderListener() {
			public void classDefinitionChanged(String clazz) {
				java.lang.System.err.println("Class Changed:"+clazz);
				new Thread(new MaybeKiller(acl, cls, applicationLauncher,
						applicationName, args)).start();

			}
		});

		// Set before invoking launch so that application code using the context class loader
		// resolves through acl.
		Thread.currentThread().setContextClassLoader(acl);

		// Blocks for as long as the loaded launcher's launch method runs.
		m.invoke(applicationLauncher, applicationName, args);
		m = null;
	}

	/**
	 * The standard entry point for Java Applications. Loads the application
	 * named by the "com.telletro.prop.application.impl" system property and
	 * hands the arguments to launch, which offers a restart when its class changes.
	 * 
	 * @param args
	 *            String[] - passed on to launch
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static void main(String[] args) throws ClassNotFoundException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, InstantiationException {

		// The property is passed as read, null if it is unset.
		launch(System.getProperty("com.telletro.prop.application.impl"), args);
	}

}
