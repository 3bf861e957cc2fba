/*
 * Generic contract for adding, removing, replacing and listing definitions of type DEF within a
 * configuration section of type CONF.
 */
package welmeto.management;

import java.util.List;

import welmeto.config.IConfigSection;

public interface IConfigurator <CONF extends IConfigSection, DEF>
{
  public DEF add( DEF def ) throws Exception;
  public void remove( DEF def ) throws Exception;
  public void update( DEF oldDef, DEF newDef ) throws Exception;
  public List<DEF> getList() throws Exception;
}
