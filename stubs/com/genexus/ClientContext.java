// Stand-in for the com.genexus application runtime: the current model context.
package com.genexus;

public class ClientContext
{
	private static ModelContext modelContext;

	public static void setModelContext(ModelContext context)
	{
		modelContext = context;
	}

	public static ModelContext getModelContext()
	{
		return modelContext;
	}
}
