/*
 * Runs a generated class by reflection: it builds an instance through a constructor taking one
 * int, then calls that instance's execute method with the given arguments. Callers box inputs with
 * the CreateArgument methods and pass one-element arrays from the CreateArgument...Out methods for
 * outputs. After Invoke returns, they read the outputs back with the ReadArgument methods.
 * Reflection failures surface as RuntimeException, and the domain is asked to close the instance's
 * connections whether the call succeeds or not.
 */
package Dlya.Pal;

import Dlya.Pal.Remoting.PalDomain;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GenexusInvoker
{
	private PalDomain domain;

	public GenexusInvoker(PalDomain domain, String serverDirectory)
	{
		this.domain = domain;
	}

	public void Invoke(Class type, Object[] args)
			throws InvocationTargetException
	{
		Object instance = null;
		Class[] paramTypes = new Class[args.length];
		// The method lookup uses each argument's runtime class, with boxed Integer, Double, Short
		// and Byte mapped to their primitives. For args {Integer 5, int[1]} it looks for
		// execute(int, int[]). A null element fails at getClass.
		for (int i = args.length - 1; i >= 0; i--)
		{
			Class paramType = args[i].getClass();

			// Reemplazar por primitivas.
			if (paramType == Integer.class)
				paramType = int.class;
			else if (paramType == Double.class)
				paramType = double.class;
			else if (paramType == Short.class)
				paramType = short.class;
			else if (paramType == Byte.class)
				paramType = byte.class;

			paramTypes[i] = paramType;
		}

		try
		{
			Constructor cons = type.getConstructor(consTypes);
			// The constructor receives -1 as its int argument. If construction throws, instance
			// stays null and CloseConnections receives null.
			instance = cons.newInstance(new Object[] { new Integer(-1) });

			Method method = type.getMethod("execute", paramTypes);
			method.invoke(instance, args);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("IllegalAccessException. Can't execute "
					+ "dynamic call " + type.getName() + "."
					+ type.getName() + " - " + e.getMessage(), e);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("NoSuchMethodException Can't execute "
					+ "dynamic call " + type.getName() + "."
					+ type.getName() + " - " + e.getMessage(), e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException("java.lang.reflect.InvocationTargetException"
					+ " Can't execute dynamic call " + type.getName() + "."
					+ type.getName() + " - "
					+ e.getTargetException().getMessage(), e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("InstantiationException Can't execute "
					+ "dynamic call " + type.getName() + "."
					+ type.getName() + e.getMessage(), e);
		}
		finally
		{
			CloseConnections(instance);
		}
	}

	public void PrepareEnvironment()
	{
	}

	public Object CreateArgumentByte(byte value)
	{
		return new Byte(value);
	}

	public Object CreateArgumentShort(short value)
	{
		return new Short(value);
	}

	public Object CreateArgumentInt(int value)
	{
		return new Integer(value);
	}

	public Object CreateArgumentDouble(double value)
	{
		return new Double(value);
	}

	/**
	 * Out arguments are one-element arrays; execute writes index 0 and the matching Read method
	 * returns it.
	 */
	public Object CreateArgumentByteOut()
	{
		return new byte[1];
	}

	public Object CreateArgumentShortOut()
	{
		return new short[1];
	}

	public Object CreateArgumentIntOut()
	{
		return new int[1];
	}

	public Object CreateArgumentStringOut()
	{
		return new String[] { "" };
	}

	public byte ReadArgumentByte(Object o)
	{
		byte[] outArray = (byte[]) o;
		return outArray[0];
	}

	public short ReadArgumentShort(Object o)
	{
		short[] outArray = (short[]) o;
		return outArray[0];
	}

	public int ReadArgumentInt(Object o)
	{
		int[] outArray = (int[]) o;
		return outArray[0];
	}

	public double ReadArgumentDouble(Object o)
	{
		Double[] outArray = (Double[]) o;
		return outArray[0].doubleValue();
	}

	public String ReadArgumentString(Object o)
	{
		String[] outArray = (String[]) o;
		return outArray[0];
	}

	private void CloseConnections(Object o)
	{
		// Without a domain there is nothing to close.
		if (domain != null)
			domain.CloseConnections(o);
	}

	/**
	 * Signature of the single-int constructor that Invoke looks up.
	 */
	private static Class[] consTypes = { int.class };
}
