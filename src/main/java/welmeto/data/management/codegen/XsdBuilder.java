/*
 * Emits an XML Schema that describes a database's tables and stored procedures, as SAX events sent
 * into a TransformerHandler. A caller opens the document with startSchema and a database wrapper
 * with startDatabase. It then writes each table and procedure with writeTable and writeProcedures,
 * and closes with endDatabase and endSchema, because each start method leaves elements open that
 * only its matching end method closes. Column and parameter types are translated through one data
 * type map, loaded from the codegen configuration when the class is initialized. SAX failures in
 * the start/end helpers are logged and swallowed, while most writes inside the table and procedure
 * methods propagate to the caller.
 */
package welmeto.data.management.codegen;

import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import welmeto.config.ORBServerConfig;
import welmeto.data.inspector.ColumnInfo;
import welmeto.data.inspector.DatabaseInfo;
import welmeto.data.inspector.IInspector;
import welmeto.data.inspector.ParameterInfo;
import welmeto.data.inspector.RelationColumnInfo;
import welmeto.data.inspector.RelationInfo;
import welmeto.data.inspector.StoredProcedureInfo;
import welmeto.management.datamanagement.DatabaseConnectionInfo;
import welmeto.management.datamanagement.codegen.ManyToManyRelation;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Holds only static helpers plus the shared type map, so no instance is ever created or needed.
 */
public class XsdBuilder 
{
    /**
     * Maps database type names, plus override keys such as binaryTimestamp and mysqlFloat, to
     * schema type names that receive an xs: prefix when written; it is only read here.
     */
    private static Map<String, String> dataTypeMapping;
    
    static
    {
        // Filled once during class initialization; if the configuration lookup throws, the class
        // fails to initialize and none of these helpers can run.
        dataTypeMapping = ORBServerConfig.getORBConfig().getCodegenConfig().getDataTypesMapping(); 
    }
    
    public static void startSchema(TransformerHandler xmlTextWriter)
    {
        AttributesImpl atts = new AttributesImpl();
        
        atts.clear();
        // The namespace declarations are added both as xmlns attributes on the root and through
        // startPrefixMapping below, so the mstns, msdata, wdm and xs prefixes are bound for every
        // later element name.
        atts.addAttribute("", "", "xmlns:mstns", "", "http://tempuri.org/XMLSchema.xsd");
        atts.addAttribute("", "", "xmlns:msdata", "", "urn:schemas-microsoft-com:xml-msdata");
        atts.addAttribute("", "", "xmlns:wdm", "", "urn:schemas-themidnightcoders-com:xml-wdm");
        atts.addAttribute("", "", "xmlns:xs", "", "http://www.w3.org/2001/XMLSchema");
     
        try
        {
            xmlTextWriter.startPrefixMapping("mstns", "http://tempuri.org/XMLSchema.xsd");
            xmlTextWriter.startPrefixMapping("msdata", "urn:schemas-microsoft-com:xml-msdata");
            xmlTextWriter.startPrefixMapping("wdm", "urn:schemas-themidnightcoders-com:xml-wdm");
            xmlTextWriter.startPrefixMapping("xs", "http://www.w3.org/2001/XMLSchema");            
            xmlTextWriter.startElement("", "", "xs:schema", atts);
        }
        catch (SAXException e) 
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                 Log.log(ILoggingConstants.EXCEPTION, e.getMessage());
        }
    }
    
    public static void endSchema(TransformerHandler xmlTextWriter)
    {        
        try 
        {
            // Closes the root opened by startSchema; it must follow endDatabase so the element
            // nesting stays balanced.
            xmlTextWriter.endElement("", "", "xs:schema");
        }
        catch (SAXException e) 
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                 Log.log(ILoggingConstants.EXCEPTION, e.getMessage());
        }
    }
    
    /**
     * Leaves xs:element, xs:complexType and xs:choice open, in that order, so tables and
     * procedures are written inside the choice; endDatabase closes the three in reverse.
     */
    public static void startDatabase(TransformerHandler xmlTextWriter, DatabaseConnectionInfo dbConnInfo, String schemaName)
    {
        AttributesImpl atts = new AttributesImpl();
        
        // Schema name first, then database, so schema dbo and database shop give the id dbo-shop.
        atts.addAttribute("", "", "id", "", schemaName + "-" + dbConnInfo.DatabaseName);
        atts.addAttribute("", "", "name", "", dbConnInfo.DatabaseName);
        atts.addAttribute("", "", "wdm:Schema", "", schemaName);
        atts.addAttribute("", "", "type", "", dbConnInfo.Connection.Type.Name);
        atts.addAttribute("", "", "server", "", dbConnInfo.Connection.HostName);
        atts.addAttribute("", "", "port", "", dbConnInfo.Connection.Port + "");
                
        try 
        {
            xmlTextWriter.startElement("", "", "xs:element", atts);
            // Cleared only after the outer element has been started, so the database attributes
            // appear on xs:element alone and the nested complexType and choice get none.
            atts.clear();
            xmlTextWriter.startElement("", "", "xs:complexType", atts);
            xmlTextWriter.startElement("", "", "xs:choice", atts);
        }
        catch (SAXException e) 
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                 Log.log(ILoggingConstants.EXCEPTION, e.getMessage());
        }
    }
    
    public static void endDatabase(TransformerHandler xmlTextWriter)
    {        
        try 
        {
            xmlTextWriter.endElement("", "", "xs:choice");
            xmlTextWriter.endElement("", "", "xs:complexType");
            xmlTextWriter.endElement("", "", "xs:element");
        }
        catch (SAXException e) 
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                 Log.log(ILoggingConstants.EXCEPTION, e.getMessage());
        }
    }

  /**
   * Writes one xs:element per stored procedure, each holding an xs:complexType with one empty
   * xs:attribute per parameter.
   */
  public static void writeProcedures( TransformerHandler xmlTextWriter, DatabaseConnectionInfo database, IInspector inspector, List<StoredProcedureInfo> storedProcedures) throws Exception
  {
    for (StoredProcedureInfo storedProcedure : storedProcedures)
    {
      AttributesImpl atts = new AttributesImpl();
      atts.clear();
      // Only spaces are replaced, so database shop and procedure Get Orders give
      // shop-sp-Get_Orders.
      atts.addAttribute("", "", "id", "", database.DatabaseName + "-sp-" + storedProcedure.Name.replace(' ', '_'));
      atts.addAttribute("", "", "wdm:DatabaseObjectType", "", "storedprocedure");
      atts.addAttribute("", "", "name", "", storedProcedure.Name);
      atts.addAttribute("", "", "wdm:Schema", "", storedProcedure.SchemaName);
      try
      {
        xmlTextWriter.startElement("", "", "xs:element", atts);
      }
      catch (SAXException e)
      {
        if (Log.isLogging(ILoggingConstants.EXCEPTION))
        {
          Log.log(ILoggingConstants.EXCEPTION, e.getMessage());
        }
      }
      atts.clear();
      xmlTextWriter.startElement("", "", "xs:complexType", atts);
      for (ParameterInfo parameter : storedProcedure.Parameters)
      {
        atts.clear();
        atts.addAttribute("", "", "name", "", parameter.Name);
        // Four engine-specific cases look up an override key before the fallback to the
        // parameter's own type name; an MSSQL timestamp looks up binaryTimestamp, while a MYSQL
        // timestamp looks up timestamp itself. No mapping check is made here, so an absent key
        // concatenates as xs:null.
        if (database.Connection.Type.Id == DatabaseInfo.MSSQL && parameter.DataType.Name.equals("timestamp"))  
            atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("binaryTimestamp"));
        else if (database.Connection.Type.Id == DatabaseInfo.MYSQL && parameter.DataType.Name.equals("smallint"))
            atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("mysqlSmallInt"));
        else if (database.Connection.Type.Id == DatabaseInfo.POSTGRESQL && parameter.DataType.Name.equals("money"))
          atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("postgresqlMoney"));
        else if (database.Connection.Type.Id == DatabaseInfo.MYSQL && parameter.DataType.Name.equals("float"))
          atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("mysqlFloat"));
        else atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get(parameter.DataType.Name));   
        xmlTextWriter.startElement("", "", "xs:attribute", atts);
        xmlTextWriter.endElement("", "", "xs:attribute");
      }
      xmlTextWriter.endElement("", "", "xs:complexType");
      xmlTextWriter.endElement("", "", "xs:element");
    }
  }

    /**
     * Writes one table element in a fixed order: column attributes, a pk_ key, a keyref per kept
     * foreign key, then any many-to-many descriptors, all nested inside the table's xs:element.
     */
    public static void writeTable(TransformerHandler xmlTextWriter, DatabaseConnectionInfo database, String schemaName, String tableName, IInspector inspector, 
        List<String> forcePrimaryKey, List<String> ignoreForeignKeys, List<ManyToManyRelation> manyToManyRelations, boolean isIntermediate) throws Exception
    {
        AttributesImpl atts = new AttributesImpl();   
        
        // Database, schema and table joined by hyphens, spaces in the table name becoming
        // underscores: shop, dbo and Order Items give shop-dbo-Order_Items.
        atts.addAttribute("", "", "id", "", database.DatabaseName + "-" + schemaName + "-" + tableName.replace(' ', '_'));
        atts.addAttribute("", "", "wdm:DatabaseObjectType", "", "table");
        atts.addAttribute("", "", "wdm:Schema", "", schemaName);
        atts.addAttribute("", "", "name", "", tableName);
        // Written as the text true or false.
        atts.addAttribute("", "", "isIntermediate", "", isIntermediate + "");
        try
        {
            xmlTextWriter.startElement("", "", "xs:element", atts);        
        }
        catch (SAXException e) 
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                 Log.log(ILoggingConstants.EXCEPTION, e.getMessage());
        }

        if (Log.isLogging(ILoggingConstants.INFO))
            Log.log(ILoggingConstants.INFO, "obtaining columns for " + database.DatabaseName + " " + tableName);

        // Fetched once and reused both for the attribute list and for the key fields below.
        ColumnInfo[] columns = inspector.getColumns(database.DatabaseName, schemaName, tableName);

        atts.clear();
        xmlTextWriter.startElement("", "", "xs:complexType", atts);
        
        for (ColumnInfo columnInfo : columns)
        {
          // The check uses the column's own type name even when an override key is chosen below;
          // an unmapped type aborts with an exception after the table's xs:element is already
          // open.
          if(!dataTypeMapping.containsKey(columnInfo.dataTypeInfo.dataType))
              throw new Exception("Datatype "+columnInfo.dataTypeInfo.dataType+ " mapping not found");        	
            atts.clear();
            atts.addAttribute("", "", "name", "", columnInfo.name);
            // Same override chain as writeProcedures, keyed on the column's type and the
            // connection's engine id.
            if (database.Connection.Type.Id == DatabaseInfo.MSSQL && columnInfo.dataTypeInfo.dataType.equals("timestamp"))  
                atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("binaryTimestamp"));
            else if (database.Connection.Type.Id == DatabaseInfo.MYSQL && columnInfo.dataTypeInfo.dataType.equals("smallint"))
                atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("mysqlSmallInt"));
            else if (database.Connection.Type.Id == DatabaseInfo.POSTGRESQL && columnInfo.dataTypeInfo.dataType.equals("money"))
              atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("postgresqlMoney"));
            else if (database.Connection.Type.Id == DatabaseInfo.MYSQL && columnInfo.dataTypeInfo.dataType.equals("float"))
              atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get("mysqlFloat"));
            else atts.addAttribute("", "", "type", "", "xs:"+dataTypeMapping.get(columnInfo.dataTypeInfo.dataType));   
            // Nullable columns become optional attributes and all others required.
            if (columnInfo.isNullable)
              atts.addAttribute("", "", "use", "", "optional");
            else atts.addAttribute("", "", "use", "", "required");
            if (columnInfo.isAutoIncrement)
              atts.addAttribute("", "", "msdata:AutoIncrement", "", "true");
            if (columnInfo.isReadOnly())
              atts.addAttribute("", "", "msdata:ReadOnly", "", "true");            
            xmlTextWriter.startElement("", "", "xs:attribute", atts);
            xmlTextWriter.endElement("", "", "xs:attribute");
        }
      
        xmlTextWriter.endElement("", "", "xs:complexType");

        atts.clear();
        // Named pk_ plus the bare table name, e.g. pk_Orders; keyrefs point at this name, so the
        // schema travels in a separate attribute rather than in the name.
        atts.addAttribute("", "", "name", "", "pk_" + tableName);
        atts.addAttribute("", "", "wdm:Schema", "", schemaName);
        
        xmlTextWriter.startElement("", "", "xs:key", atts);

        atts.clear();
        atts.addAttribute("", "", "xpath", "", ".");
        
        xmlTextWriter.startElement("", "", "xs:selector", atts);
        xmlTextWriter.endElement("", "", "xs:selector");
                
        for (ColumnInfo columnInfo : columns)
        {
            // A column joins the key if the inspector reports it as PRIMARY or the caller forces
            // it by name; if no column qualifies, the key is written with no fields.
            if (columnInfo.keyType.equals("PRIMARY") || forcePrimaryKey.contains(columnInfo.name))
            {
                atts.clear();
                atts.addAttribute("", "", "xpath", "", "@" + columnInfo.name);

                xmlTextWriter.startElement("", "", "xs:field", atts);
                xmlTextWriter.endElement("", "", "xs:field");
            }
        }

        xmlTextWriter.endElement("", "", "xs:key");
        
        // These relations feed both the keyref output and the many-to-many search below.
        List<RelationInfo> relations = inspector.getRelations(database.DatabaseName, tableName, schemaName, "Parent");
        
        for (RelationInfo relation : relations) 
        {            
            // The skip applies only to keyref output; the many-to-many search still walks ignored
            // foreign keys.
            if (ignoreForeignKeys.contains(relation.ForeignKey))
                continue;
            atts.clear();
            atts.addAttribute("", "", "name", "", relation.ForeignKey);
            // Points at the pk_ key that writeTable emits for the related table, with that table's
            // schema given alongside.
            atts.addAttribute("", "", "refer", "", "pk_" + relation.RelatedTableName);
            atts.addAttribute("", "", "refer-schema", "", relation.RelatedSchemaName);
            
            xmlTextWriter.startElement("", "", "xs:keyref", atts);            
            
            atts.clear();
            atts.addAttribute("", "", "xpath", "", ".");

            xmlTextWriter.startElement("", "", "xs:selector", atts);
            xmlTextWriter.endElement("", "", "xs:selector");
            
            for (RelationColumnInfo columnInfo : relation.Columns)
            {
                atts.clear();
                atts.addAttribute("", "", "xpath", "", "@" + columnInfo.ColumnName);
                // Each field pairs a local column with the related table's column, both as
                // attribute xpaths.
                atts.addAttribute("", "", "related", "", "@" + columnInfo.RelatedColumnName);

                xmlTextWriter.startElement("", "", "xs:field", atts);
                xmlTextWriter.endElement("", "", "xs:field");
            }

            xmlTextWriter.endElement("", "", "xs:keyref");
        }
        
        // A null list is allowed and simply skips the many-to-many section.
        if (manyToManyRelations != null)
        {
            for (ManyToManyRelation relation : manyToManyRelations)
            {
                atts.clear();
                atts.addAttribute("", "", "refer-schema", "", schemaName);

                // Turns false at the first column matching either intermediate column; the next
                // match of either kind adds its attribute and ends the search, so at most two fk
                // attributes are added. If FK_A holds the refer column and FK_B the origin column,
                // fkRefer is FK_A and fkOrigin is FK_B; with no match only refer-schema is
                // written.
                boolean continueSearch = true;

                relationLoop:
                for (RelationInfo info : relations) 
                {
                    for (RelationColumnInfo columnInfo : info.Columns)
                    {                    
                        if (columnInfo.ColumnName.equals(relation.getIntermReferColumn()))
                        {
                            atts.addAttribute("", "", "fkRefer", "", info.ForeignKey);
                            if (!continueSearch)
                                break relationLoop;

                            continueSearch = false;
                        }

                        if (columnInfo.ColumnName.equals(relation.getIntermOriginColumn()))
                        {
                            atts.addAttribute("", "", "fkOrigin", "", info.ForeignKey);
                            if (!continueSearch)
                                break relationLoop;

                            continueSearch = false;
                        }
                    }
                }

                xmlTextWriter.startElement("", "", "xs:many-to-many", atts);
                
                atts = new AttributesImpl();
                
                atts.addAttribute("", "", "table", "", relation.getReferElement());
                atts.addAttribute("", "", "column", "", relation.getReferField());

                xmlTextWriter.startElement("", "", "xs:refer", atts);
                xmlTextWriter.endElement("", "", "xs:refer");

                atts = new AttributesImpl();

                atts.addAttribute("", "", "table", "", relation.getIntermElement());
                atts.addAttribute("", "", "intermReferColumn", "", relation.getIntermReferColumn());
                atts.addAttribute("", "", "intermOriginColumn", "", relation.getIntermOriginColumn());
                // The intermediary carries the join table, both of its joining columns and the
                // origin table identifier.
                atts.addAttribute("", "", "originTableId", "", relation.getOriginTableIdentifier());

                xmlTextWriter.startElement("", "", "xs:intermediary", atts);
                xmlTextWriter.endElement("", "", "xs:intermediary");

                atts = new AttributesImpl();

                // The origin element is written with no attributes.
                xmlTextWriter.startElement("", "", "xs:origin", atts);
                xmlTextWriter.endElement("", "", "xs:origin");

                xmlTextWriter.endElement("", "", "xs:many-to-many");
            }            
        }
        
        // Closes the table's xs:element opened at the start of this method.
        xmlTextWriter.endElement("", "", "xs:element");
    }    
}
