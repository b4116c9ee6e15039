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
      ModelContext heap = new ModelContext(packageClass);
      ApplicationContext context = ApplicationContext.getInstance();
      context.setServletEngine(true);
      context.setServletEngineDefaultPath(servletEnginePath);

      ClientContext.setModelContext(heap);
      Namespace.createNamespaces(ClientContext.getModelContext().getPreferences().getIniFile());

      boolean isRemote = Namespace.createNamespace(heap).isRemoteGXDB();
      ApplicationContext.getInstance().setPoolConnections(! isRemote);

      UserInformation ui = GXObjectHelper.getUserInformation(heap, -1);
      ui.setAutoDisconnect(false);
   }

}
