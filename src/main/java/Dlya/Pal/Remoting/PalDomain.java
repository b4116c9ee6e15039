/*
 * Represents a named, isolated domain backed by its own DomainClassLoader, which always includes
 * the application path. CreateInstance loads a type again by name through that loader, so the
 * object comes from the domain's copy of the class unless the system class path supplies it.
 * CloseConnections and Unload delegate to the loader. The static helpers unwrap reflection
 * wrappers down to the underlying error and turn it into a message-only exception.
 */
package Dlya.Pal.Remoting;

import Dlya.Pal.PalException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PalDomain
{
	private DomainClassLoader classLoader;
	private String name;

	public PalDomain(String name, String directory, String cachePath, String configFile,
		String privatePath, boolean simulateWeb, String webPackage, String[] excludePackagesFromClasspath)
	{
		this.name = name;
		classLoader = new DomainClassLoader(directory, excludePackagesFromClasspath, simulateWeb, webPackage, true);
	}

	public Object CreateInstance(Class type)
	{
		return CreateInstance(type, null);
	}

	public Object CreateInstance(Class type, Object[] args)
	{
		// Only the name is used, so the caller's Class object need not come from the domain.
		String typeName = type.getName();
		try
		{
			Class domainClass = classLoader.loadClass(typeName);

			if (args == null)
				return domainClass.newInstance();
			else
			{
				// Argument types come from the runtime classes, so every argument must be non-null
				// and the constructor must declare exactly those classes. For example, an Integer
				// 5 matches a constructor taking Integer, not one taking int.
				Class[] argTypes = new Class[args.length];
				for (int i = 0; i < args.length; i++)
					argTypes[i] = args[i].getClass();

				Constructor constructor = domainClass.getConstructor(argTypes);
				return constructor.newInstance(args);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("Illegal access: " + e.getMessage(), e);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("Class not found '" + e.getMessage() + "'", e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("Instantiation error: " + e.getMessage(), e);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("There is no constructor for the specified arguments in type '" + typeName + "'.", e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException("There is no constructor for the specified arguments in type '" + typeName + "'.", e);
		}
	}

	public void CloseConnections(Object o)
	{
		classLoader.closeConnections(o);
	}

	public static Throwable GetFinalException(Throwable e)
	{
		// Peels every nested reflection wrapper layer to reach the exception that was actually
		// thrown.
		while (e instanceof InvocationTargetException)
			e = ((InvocationTargetException)e).getTargetException();
		return e;
	}

	public static PalCrossDomainException GetCrossDomainException(Throwable e)
	{
		e = GetFinalException(e);

		String s = PalException.GetDetailedMessage(e);
		return new PalCrossDomainException(s);
	}

	public void Unload()
	{
		classLoader.close();
	}

	public String get_Name()
	{
		return name;
	}
}
