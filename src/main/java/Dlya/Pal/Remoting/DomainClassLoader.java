/*
 * A class loader for an isolated domain. It searches the system class path first, then the
 * domain's class directories, then its jar and zip archives, and defines classes from the bytes it
 * reads. In web simulation mode the search lists come from the common, shared and WEB-INF folders
 * around the given path, and a web initializer is invoked reflectively. Jar handles are opened
 * lazily under the jarPaths lock, and a daemon thread closes idle ones every five seconds for each
 * registered loader until close removes it. Class names that fail are cached, so later lookups
 * fail without searching.
 */
package Dlya.Pal.Remoting;

import Dlya.Pal.IO.PalPath;
import Dlya.Pal.PalEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class DomainClassLoader extends ClassLoader
{
	/**
	 * One low-priority daemon thread serves every loader instance; it runs for the life of the JVM
	 * and walks closeJarsDomains.
	 */
	private static Thread closeJarsThread;
	private static Vector closeJarsDomains;

	static
	{
		closeJarsDomains = new Vector();
		closeJarsThread = new Thread(new CloseJarsRunnable());
		closeJarsThread.setPriority(Thread.MIN_PRIORITY);
		closeJarsThread.setDaemon(true);
		closeJarsThread.start();
	}

	private String[] excludePackagesFromClasspath;
	private String[] classPaths;
	private String[] jarPaths;
	private String[] libPaths;
	/**
	 * Parallel to jarPaths; a null slot means the jar is closed or not yet opened, and openJar
	 * fills it on demand.
	 */
	private JarFile[] jarFiles;
	/**
	 * Milliseconds of the last jar search; closeJars treats this loader's jars as idle 10 seconds
	 * after it.
	 */
	private long lastJarUseTime;
	/**
	 * Names whose lookup failed, stored as key and value; only successful reads that found nothing
	 * are added here, not I/O failures.
	 */
	private Hashtable notFoundCache;
	private boolean simulateWeb;

	public DomainClassLoader(String path, String[] excludePackagesFromClasspath, boolean simulateWeb, String webPackage,
			 boolean includeAppPath)
	{
		this.excludePackagesFromClasspath = excludePackagesFromClasspath;
		// Must be set before the three loaders below, because each of them reads it.
		this.simulateWeb = simulateWeb;

		loadDomainPaths(path, includeAppPath);
		loadDomainJars(path);
		loadDomainLibs(path);

		// Sized after loadDomainJars has filled jarPaths, so the two arrays have equal length.
		jarFiles = new JarFile[jarPaths.length];
		lastJarUseTime = 0;
		notFoundCache = new Hashtable();

		// Runs after the search lists are built, because the initializer is loaded through this
		// loader.
		if (simulateWeb)
			SetWebEnvironment(path, webPackage);

		// Registering lets the background thread close this loader's idle jars until close
		// unregisters it.
		synchronized (closeJarsDomains)
		{
			closeJarsDomains.add(this);
		}
	}

	public void loadDomainPaths(String path, boolean includeAppPath) 
	{
		Vector l = new Vector();

		// The path is taken as a web application folder and its grandparent as the server root.
		// For example, /srv/web/webapps/app yields /srv/web/common/classes, then
		// /srv/web/shared/classes, then the app's WEB-INF/classes, in that search order.
		if (simulateWeb)
		{
			File f = new File(path);
			f = f.getParentFile();
			if (f != null)
				f = f.getParentFile();
			if (f != null)
			{
				String webServerPath = f.getPath();
				String classesPath = webServerPath + File.separatorChar + "common" + File.separatorChar + "classes";
				f = new File(classesPath);
				if (f.isDirectory())
				{
					l.add(classesPath + File.separatorChar);
				}
				classesPath = webServerPath + File.separatorChar + "shared" + File.separatorChar + "classes";
				f = new File(classesPath);
				if (f.isDirectory()) 
				{
					l.add(classesPath + File.separatorChar);
				}
			}

			String classesPath = path + File.separatorChar + "WEB-INF" + File.separatorChar + "classes";
			f = new File(classesPath);
			if (f.isDirectory()) 
			{
				l.add(classesPath + File.separatorChar);
			}
		}

		// The application path is searched after all web class folders.
		if (includeAppPath)
			l.add(PalEnvironment.get_ApplicationPath());

		classPaths = new String[l.size()];
		for (int i = 0; i < l.size(); i++)
			classPaths[i] = (String)l.get(i);
	}

	public void closeConnections(Object o)
	{
		try
		{
			// checkSystemClass is false, so the helper is defined by this loader and links against
			// the domain's own copies of the classes it uses. Every reflection failure is rethrown
			// unchecked.
			Class closeConnClass = loadClass("Dlya.Pal.Remoting.CloseObjConnections", false, false);
			Method m = closeConnClass.getMethod("CloseConnections", new Class[] { Object.class });
			m.invoke(null, new Object[] { o });
		}
		catch(NoSuchMethodException e) 
		{ 
			throw new RuntimeException("NoSuchMethodException: " + e.getMessage(), e); 
		}
		catch(IllegalAccessException e) 
		{ 
			throw new RuntimeException("IllegalAccessException: " + e.getMessage(), e); 
		}
		catch(InvocationTargetException e) 
		{ 
			throw new RuntimeException("InvocationTargetException: " + e.getMessage(), e); 
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("Class not found '" + e.getMessage() + "'", e);
		}
	}

	private void loadDomainJars(String path) 
	{
		Vector l = new Vector();

		// Uses the same roots as loadDomainPaths, but looks in the lib folders and lists each
		// archive file found there.
		if (simulateWeb)
		{
			File f = new File(path);
			f = f.getParentFile();
			if (f != null)
				f = f.getParentFile();
			if (f != null)
			{
				String webServerPath = f.getPath();
				String libPath = webServerPath + File.separatorChar + "common" + File.separatorChar + "lib";
				addJarFiles(libPath, l);
				libPath = webServerPath + File.separatorChar + "shared" + File.separatorChar + "lib";
				addJarFiles(libPath, l);
			}
			String libPath = path + File.separatorChar + "WEB-INF" + File.separatorChar + "lib";
			addJarFiles(libPath, l);
		}

		jarPaths = new String[l.size()];
		for (int i = 0; i < l.size(); i++)
			jarPaths[i] = (String)l.get(i);
	}

	private void loadDomainLibs(String path) 
	{
		Vector l = new Vector();

		// These folders are where findLibrary looks for native libraries, in the order common,
		// shared, WEB-INF.
		if (simulateWeb)
		{
			File f = new File(path);
			f = f.getParentFile();
			if (f != null)
				f = f.getParentFile();
			if (f != null)
			{
				String webServerPath = f.getPath();
				String libPath = webServerPath + File.separatorChar + "common" + File.separatorChar + "lib";
				f = new File(libPath);
				if (f.isDirectory()) 
					l.add(libPath);

				libPath = webServerPath + File.separatorChar + "shared" + File.separatorChar + "lib";
				f = new File(libPath);
				if (f.isDirectory()) 
					l.add(libPath);
			}
			String libPath = path + File.separatorChar + "WEB-INF" + File.separatorChar + "lib";
			f = new File(libPath);
			if (f.isDirectory()) 
				l.add(libPath);
		}

		libPaths = new String[l.size()];
		for (int i = 0; i < l.size(); i++)
			libPaths[i] = (String)l.get(i);
	}

	/**
	 * Case-insensitive suffix match: "A.JAR" passes for ".jar", while a name shorter than the
	 * suffix is rejected.
	 */
	private class FileExtFilter implements FilenameFilter
	{
		private String ext;

		public FileExtFilter(String ext)
		{
			this.ext = ext;
		}


		public boolean accept(File dir, String s)
		{
			if (s.length() >= ext.length())
			{
				String sExt = s.substring(s.length() - ext.length(), s.length());
				return sExt.equalsIgnoreCase(ext);
			}
			return false;
		}
	}

	/**
	 * A missing folder adds nothing. Within a folder, jars come before zips, each sorted by name,
	 * and that order is the search order.
	 */
	private void addJarFiles(String path, Vector l) 
	{
		File f = new File(path);
		if (f.isDirectory()) 
		{
			String[] files = f.list(new FileExtFilter(".jar"));
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++)
			{
				String fileName = files[i];
				l.add(path + File.separatorChar + fileName);
			}
			files = f.list(new FileExtFilter(".zip"));
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++)
			{
				String fileName = files[i];
				l.add(path + File.separatorChar + fileName);
			}
		}
	}

	/**
	 * Overrides the standard entry point, so ordinary lookups consult the system class path before
	 * the domain.
	 */
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		return loadClass(name, resolve, true);
	}

	/**
	 * The system resources win. Among the class folders, the first existing file ends the search,
	 * returning null if it can't be opened, and the jars are searched only when no folder has the
	 * file.
	 */
	public synchronized InputStream getResourceAsStream(String name)
	{
		InputStream inputStream = getSystemResourceAsStream(name);
		if (inputStream != null)
			return inputStream;

		for (int i = 0; i < classPaths.length; i++)
		{
			String fullPath = classPaths[i];
			fullPath = PalPath.Combine(fullPath, name);
			File f = new File(fullPath);
			if (f.exists())
			{
				try
				{
					return new FileInputStream(f);
				}
				catch(FileNotFoundException e)
				{
				}
				return null;
			}
		}
		// Same lock as closeJars, so a jar can't be closed between being opened and being
		// searched; the timestamp keeps it open for the next 10 seconds.
		synchronized (jarPaths)
		{
			lastJarUseTime = System.currentTimeMillis();
			for (int i = 0; i < jarPaths.length; i++)
			{
				JarFile jarFile = jarFiles[i];
				if (jarFile == null)
				{
					if (openJar(i))
						jarFile = jarFiles[i];
				}
				if (jarFile != null)
				{
					JarEntry jarEntry = jarFile.getJarEntry(name);
					if (jarEntry != null)
						try
						{
							return jarFile.getInputStream(jarEntry);
						}
						catch (IOException e)
						{
							throw new RuntimeException("IOException: " + e.getMessage(), e);
						}
				}
			}
			return null;
		}
	}

	/**
	 * Unlike getResourceAsStream, this searches only the class folders, never the jars.
	 */
	public synchronized URL getResource(String name)
	{
		URL u = getSystemResource(name);
		if (u != null)
			return u;

		for (int i = 0; i < classPaths.length; i++)
		{
			String fullPath = classPaths[i];
			File f = new File(PalPath.Combine(fullPath, name));
			if (f.exists())
			{
				try
				{
					return new URL("file://" + f.getAbsolutePath());
				}
				catch(MalformedURLException e)
				{
					throw new RuntimeException("MalformedURLException: " + e.getMessage(), e);
				}
			}
		}
		return null;
	}

	public void close()
	{
		// Unregistering first stops the background thread from visiting this loader; the forced
		// close then releases every open jar.
		synchronized (closeJarsDomains)
		{
			closeJarsDomains.remove(this);
		}

		closeJars(true);
	}

	// Closes the open jar files, unless force is false and a jar was used in the last 10 seconds
	public synchronized void closeJars(boolean force)
	{
		synchronized (jarPaths)
		{
			for (int i = 0; i < jarPaths.length; i++)
			{
				// For example, with lastJarUseTime 1000, a non-forced pass at 11001 closes the jar
				// but one at 11000 keeps it. A single timestamp covers all of this loader's jars.
				if (jarFiles[i] != null && (force || System.currentTimeMillis() > lastJarUseTime + 10000))
				{
					try
					{
						jarFiles[i].close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					jarFiles[i] = null;
				}
			}
		}
	}

	/**
	 * Maps the name to the platform file name, such as libfoo.so or foo.dll, and returns the first
	 * lib folder that holds it. Null lets the JVM fall back to its default library path.
	 */
	protected String findLibrary(String libname)
	{
		String sysLibname = System.mapLibraryName(libname);
		for (int i = 0; i < libPaths.length; i++)
		{
			String p = libPaths[i];
			p = PalPath.Combine(p, sysLibname);
			File f = new File(p);
			if (f.exists())
				return p;
		}
		return null;
	}

	/**
	 * Lookup order: classes already loaded, then the failure cache, then the system class path
	 * unless it is skipped or the package is excluded, then the domain folders and jars. A class
	 * found nowhere is cached as missing before the exception.
	 */
	private synchronized Class loadClass(String name, boolean resolve, boolean checkSystemClass) throws ClassNotFoundException
	{
		Class c = findLoadedClass(name);
		if (c != null)
		{
			return c;
		}

		synchronized (notFoundCache)
		{
			if (notFoundCache.containsKey(name))
			{
				// A name found in the cache fails again at once.
				throw new ClassNotFoundException(name);
			}
		}

		try
		{
			if (c == null && checkSystemClass && !excludePackage(name))
			{
				c = findSystemClass(name);
			}
		}
		catch (ClassNotFoundException e)
		{
		}

		if (c == null)
		{
			try
			{
				byte[] classByte = loadClassDataFromDomainRepository(name);
				if (classByte != null)
				{
					// A null protection domain gives the class the default domain.
					c = defineClass(name, classByte, 0, classByte.length, null);
				}
			}
			catch (IOException e)
			{
				// I/O failures are not added to notFoundCache, so the same name can be retried
				// later.
				throw new ClassNotFoundException(name, e);
			}
		}
		if (c == null)
		{
			synchronized (notFoundCache)
			{
				notFoundCache.put(name, name);
			}
			throw new ClassNotFoundException(name);
		}
		if (resolve && c != null)
			resolveClass(c);
		return c;
	}

	/**
	 * True when name is strictly longer than an excluded prefix and starts with it, compared from
	 * the prefix's end. For example, prefix "com.a" matches "com.a.B". Excluded names skip the
	 * system class path and always come from the domain.
	 */
	private boolean excludePackage(String name)
	{
		for (int i = 0; i < excludePackagesFromClasspath.length; i++)
		{
			String p = excludePackagesFromClasspath[i];
			if (name.length() > p.length())
			{
				boolean insidePackage = true;

				for (int j = p.length() - 1; j >= 0; j--)
				{
					if (name.charAt(j) != p.charAt(j))
					{
						insidePackage = false;
						break;
					}
				}

				if (insidePackage)
					return true;
			}
		}
		return false;
	}

	private byte[] loadClassDataFromDomainRepository(String name) throws IOException
	{
		// For example, "a.b.C" becomes "a/b/C.class", which serves as both the file path and the
		// jar entry name.
		String classPath = name.replace('.', '/') + ".class";
		DataInputStream dis;

		for (int i = 0; i < classPaths.length; i++)
		{
			String fullPath = classPaths[i];
			File f = new File(PalPath.Combine(fullPath, classPath));

			if (f.exists())
			{
				// Reads the whole file in one call, sized by its length; the first folder that has
				// the file wins over every jar.
				int size = (int)f.length();
				byte[] buff = new byte[size];
				FileInputStream fis = new FileInputStream(f);
				dis = new DataInputStream(fis);
				dis.readFully(buff);
				dis.close();
				return buff;
			}
		}
		synchronized (jarPaths)
		{
			lastJarUseTime = System.currentTimeMillis();
			for (int i = 0; i < jarPaths.length; i++)
			{
				JarFile jarFile = jarFiles[i];
				if (jarFile == null)
				{
					if (openJar(i))
						jarFile = jarFiles[i];
				}
				if (jarFile != null)
				{
					JarEntry jarEntry = jarFile.getJarEntry(classPath);
					if (jarEntry != null)
					{
						// The entry's declared size sets the buffer, and readFully fills it
						// exactly.
						int size = (int)jarEntry.getSize();
						byte[] buff = new byte[size];
						dis = new DataInputStream(jarFile.getInputStream(jarEntry));
						dis.readFully(buff);
						dis.close();
						return buff;
					}
				}
			}
			return null;
		}
	}

	/**
	 * A null path marks a jar that failed to open before. A failed open nulls its path, so later
	 * searches skip it instead of retrying.
	 */
	private boolean openJar(int index)
	{
		try
		{
			if (jarPaths[index] == null)
				return false;

			jarFiles[index] = new JarFile(jarPaths[index]);
			return true;
		}
		catch (IOException e)
		{
			jarPaths[index] = null;
			e.printStackTrace();
			return false;
		}
	}

	private void SetWebEnvironment(String path, String webPackage)
	{
		try
		{
			// The package class goes through the normal lookup, system path first, while the
			// initializer is loaded only by this loader. Both are then passed to its static Init
			// with this loader and the path. Any failure surfaces from the constructor as an
			// unchecked exception.
			Class packageClass = loadClass(webPackage + ".afrstatsk");
			Class initClass = loadClass("Dlya.Pal.Remoting.WebDomainInitializer", false, false);
			Method m = initClass.getMethod("Init", new Class[] { DomainClassLoader.class, String.class, Class.class });
			m.invoke(null, new Object[] { this, path, packageClass });
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("NoSuchMethodException: " + e.getMessage(), e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("IllegalAccessException: " + e.getMessage(), e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException("InvocationTargetException: " + e.getMessage(), e);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("Class not found '" + e.getMessage() + "'", e);
		}
	}

	/**
	 * Every 5 seconds it asks each registered loader to close idle jars. A failing loader is
	 * skipped, and an interrupt ends the thread. The registry lock is held for the whole pass,
	 * which delays constructors and close.
	 */
	private static class CloseJarsRunnable implements Runnable
	{
		public CloseJarsRunnable()
		{
		}

		public void run()
		{
			try
			{
				while (true)
				{
					synchronized (closeJarsDomains)
					{
						for (int i = 0; i < closeJarsDomains.size(); i++)
						{
							try
							{
								DomainClassLoader domain = (DomainClassLoader)closeJarsDomains.elementAt(i);
								domain.closeJars(false);
							}
							catch(Exception e)
							{
							}
						}
					} // synchronized
					Thread.sleep(5000);
				}
			}
			catch(InterruptedException e)
			{
			}
		}
	}
}
