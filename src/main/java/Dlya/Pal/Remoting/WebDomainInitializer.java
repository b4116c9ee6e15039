/*
 * Sets up the GeneXus runtime for servlet use from a model class. It marks the application as
 * running in a servlet engine, registers the model context, builds namespaces from its
 * preferences, and sets connection pooling and auto-disconnect.
 */
package Dlya.Pal.Remoting;

import com.genexus.ApplicationContext;
import com.genexus.ClientContext;
import com.genexus.GXObjectHelper;
import com.genexus.ModelContext;
import com.genexus.db.Namespace;
import com.genexus.db.UserInformation;

public class WebDomainInitializer
{
   public static void Init(DomainClassLoader loader, String servletEnginePath, Class packageClass)
   {
      ModelContext modelContext = new ModelContext(packageClass);
      ApplicationContext context = ApplicationContext.getInstance();
      context.setServletEngine(true);
      context.setServletEngineDefaultPath(servletEnginePath);

      // The context must be registered before the next step, which reads the preferences back
      // through ClientContext.
      ClientContext.setModelContext(modelContext);
      Namespace.createNamespaces(ClientContext.getModelContext().getPreferences().getIniFile());

      boolean isRemote = Namespace.createNamespace(modelContext).isRemoteGXDB();
      // Connections are pooled only when this model's namespace reports isRemoteGXDB as false.
      ApplicationContext.getInstance().setPoolConnections(! isRemote);

      UserInformation ui = GXObjectHelper.getUserInformation(modelContext, -1);
      ui.setAutoDisconnect(false);
   }

}
