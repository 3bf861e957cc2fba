<?xml version="1.0" encoding="UTF-8"?>
<!--
  Code for a data model from the database schema the generator writes (dbschema.xsd): per table a
  domain object and its data mapper, per database a Database class with the stored procedures, the
  connection file App.Config, and the client classes (ActionScript here; js-client-codegen.xslt
  changes only the client part).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema"
                xmlns:ext="xalan://welmeto.data.management.codegen.XsltExtention" exclude-result-prefixes="xs ext">
  <xsl:param name="xsltExtension"/>
  <xsl:variable name="ns" select="ext:getServerNamespace()"/>
  <xsl:variable name="clientNs" select="ext:getClientNamespace()"/>
  <xsl:variable name="databases" select="/xs:schema/xs:element"/>
  <xsl:variable name="tables" select="$databases/xs:complexType/xs:choice/xs:element[@*[local-name() = 'DatabaseObjectType'] = 'table']"/>

  <xsl:template match="/">
    <folder name="welmeto-codegen">
      <folder name="server">
        <folder name="java">
          <file name="App.Config" type="xml" addxmlversion="true">
            <configuration>
              <connectionStrings>
                <xsl:for-each select="$databases[not( @name = preceding-sibling::xs:element/@name )]">
                  <add name="{@name}" connectionString="{ext:getConnectionString( string( @name ) )}" driver="{ext:getDriver( string( @name ) )}"/>
                </xsl:for-each>
              </connectionStrings>
              <enableSynch>true</enableSynch>
            </configuration>
          </file>
          <folder name="{translate( $ns, '.', '\' )}">
            <xsl:apply-templates select="$databases[not( @name = preceding-sibling::xs:element/@name )]"/>
            <xsl:apply-templates select="$tables"/>
          </folder>
        </folder>
      </folder>
      <xsl:call-template name="client"/>
    </folder>
  </xsl:template>

  <!-- the Database class of a database element -->
  <xsl:template name="dbClass">
    <xsl:param name="db" select="."/>
    <xsl:value-of select="concat( ext:getClassName( '', string( $db/@name ), '' ), 'Db' )"/>
  </xsl:template>

  <!-- the name mapper's key of a database element (by default, the one of the table in context) -->
  <xsl:template name="descriptor">
    <xsl:param name="db" select="../../.."/>
    <xsl:value-of select="ext:getDbDescriptor( string( $db/@type ), string( $db/@server ), string( $db/@port ), string( $db/@name ) )"/>
  </xsl:template>

  <!-- the domain object class of a table element -->
  <xsl:template name="class">
    <xsl:param name="table" select="."/>
    <xsl:variable name="descriptor"><xsl:call-template name="descriptor"><xsl:with-param name="db" select="$table/../../.."/></xsl:call-template></xsl:variable>
    <xsl:value-of select="ext:getClassName( string( $descriptor ), string( $table/@name ), string( $table/@*[local-name() = 'Schema'] ) )"/>
  </xsl:template>

  <!-- the property of a column of the table element in context or around it -->
  <xsl:template name="property">
    <xsl:param name="column" select="@name"/>
    <xsl:variable name="table" select="ancestor-or-self::xs:element[1]"/>
    <xsl:variable name="descriptor"><xsl:call-template name="descriptor"><xsl:with-param name="db" select="$table/../../.."/></xsl:call-template></xsl:variable>
    <xsl:value-of select="ext:getPropertyName( string( $descriptor ), string( $table/@name ), string( $table/@*[local-name() = 'Schema'] ), string( $column ) )"/>
  </xsl:template>

  <!-- the key's values of the domain object in variable "object", each after a comma -->
  <xsl:template name="keyValues">
    <xsl:for-each select="xs:key/xs:field">
      <xsl:text>, object.</xsl:text>
      <xsl:call-template name="property"><xsl:with-param name="column" select="substring( @xpath, 2 )"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>

  <!-- "column = ?" for each field, joined by "and"; the column is the field's xpath or related attribute -->
  <xsl:template name="condition">
    <xsl:param name="fields" select="xs:key/xs:field"/>
    <xsl:param name="attribute" select="'xpath'"/>
    <xsl:for-each select="$fields">
      <xsl:if test="position() &gt; 1"> and </xsl:if>
      <xsl:value-of select="concat( ext:getQuotedName( substring( @*[local-name() = $attribute], 2 ) ), ' = ?' )"/>
    </xsl:for-each>
  </xsl:template>

  <!-- the Database class of a database: its connection, the helpers the mappers use, its stored procedures -->
  <xsl:template match="xs:schema/xs:element">
    <xsl:variable name="dbClass"><xsl:call-template name="dbClass"/></xsl:variable>
    <file name="{$dbClass}.java">package <xsl:value-of select="$ns"/>;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import welmeto.data.management.Database;

public class <xsl:value-of select="$dbClass"/> extends Database
{
  public <xsl:value-of select="$dbClass"/>()
  {
    super( "<xsl:value-of select="@name"/>" );
  }

  static Object value( Object value, ResultSet set ) throws SQLException
  {
    return set.wasNull() ? null : value;
  }

  static void set( PreparedStatement command, int index, Object value ) throws SQLException
  {
    if( value == null )
      command.setNull( index, Types.NULL );
    else if( value.getClass() == java.util.Date.class )
      command.setTimestamp( index, new java.sql.Timestamp( ( (java.util.Date) value ).getTime() ) );
    else
      command.setObject( index, value );
  }

  private ArrayList&lt;HashMap&lt;String, Object&gt;&gt; call( String sql, Object... args ) throws Exception
  {
    ArrayList&lt;HashMap&lt;String, Object&gt;&gt; rows = new ArrayList&lt;HashMap&lt;String, Object&gt;&gt;();

    try
    {
      withAutocommit( true );
      PreparedStatement command = getConnection().prepareCall( sql );

      for( int i = 0; i &lt; args.length; i++ )
        set( command, i + 1, args[ i ] );

      if( command.execute() )
      {
        ResultSet set = command.getResultSet();

        while( set.next() )
        {
          HashMap&lt;String, Object&gt; row = new HashMap&lt;String, Object&gt;();

          for( int i = 1; i &lt;= set.getMetaData().getColumnCount(); i++ )
            row.put( set.getMetaData().getColumnLabel( i ), set.getObject( i ) );

          rows.add( row );
        }
      }

      return rows;
    }
    finally
    {
      close();
    }
  }
<xsl:for-each select="xs:complexType/xs:choice/xs:element[@*[local-name() = 'DatabaseObjectType'] = 'storedprocedure']">
  public ArrayList&lt;HashMap&lt;String, Object&gt;&gt; <xsl:value-of select="translate( @name, ' -.', '___' )"/>(<xsl:for-each select="xs:complexType/xs:attribute"><xsl:if test="position() &gt; 1">,</xsl:if> Object p<xsl:value-of select="position()"/></xsl:for-each> ) throws Exception
  {
    return call( "{call <xsl:value-of select="@name"/>(<xsl:for-each select="xs:complexType/xs:attribute"><xsl:if test="position() &gt; 1">, </xsl:if>?</xsl:for-each>)}"<xsl:for-each select="xs:complexType/xs:attribute">, p<xsl:value-of select="position()"/></xsl:for-each> );
  }
</xsl:for-each>}
</file>
  </xsl:template>

  <!-- a table: its domain object and its data mapper -->
  <xsl:template match="xs:element">
    <xsl:variable name="class"><xsl:call-template name="class"/></xsl:variable>
    <xsl:variable name="dbClass"><xsl:call-template name="dbClass"><xsl:with-param name="db" select="../../.."/></xsl:call-template></xsl:variable>
    <xsl:variable name="descriptor"><xsl:call-template name="descriptor"/></xsl:variable>
    <xsl:variable name="schema" select="string( @*[local-name() = 'Schema'] )"/>
    <xsl:variable name="table" select="concat( ext:getQuotedName( $schema ), '.', ext:getQuotedName( string( @name ) ) )"/>
    <xsl:variable name="self" select="."/>
    <xsl:variable name="children" select="$tables/xs:keyref[@refer = concat( 'pk_', current()/@name ) and @refer-schema = $schema]"/>
    <xsl:variable name="insertable" select="xs:complexType/xs:attribute[not( @*[local-name() = 'ReadOnly'] = 'true' or @*[local-name() = 'AutoIncrement'] = 'true' )]"/>
    <xsl:variable name="keyValues"><xsl:call-template name="keyValues"/></xsl:variable>
    <xsl:variable name="condition"><xsl:call-template name="condition"/></xsl:variable>
    <xsl:variable name="values">
      <xsl:for-each select="xs:complexType/xs:attribute">
        <xsl:if test="position() &gt; 1">, </xsl:if>
        <xsl:call-template name="property"><xsl:with-param name="column" select="@name"/></xsl:call-template>
      </xsl:for-each>
    </xsl:variable>
    <xsl:value-of select="ext:Progress( concat( 'Generating ', $class ) )"/>
    <file name="{$class}.java">package <xsl:value-of select="$ns"/>;

import java.util.Hashtable;

import welmeto.data.management.DataMapper;
import welmeto.data.management.Database;
import welmeto.data.management.DomainObject;

public class <xsl:value-of select="$class"/> extends DomainObject
{<xsl:for-each select="xs:complexType/xs:attribute">
  public <xsl:value-of select="concat( ext:getType( string( @type ), 'java' ), ' ' )"/><xsl:call-template name="property"><xsl:with-param name="column" select="@name"/></xsl:call-template>;</xsl:for-each>
<xsl:for-each select="xs:keyref">
  public <xsl:call-template name="class"><xsl:with-param name="table" select="$tables[concat( 'pk_', @name ) = current()/@refer and @*[local-name() = 'Schema'] = current()/@refer-schema]"/></xsl:call-template><xsl:value-of select="concat( ' ', ext:getParentProperty( string( $descriptor ), string( $self/@name ), $schema, substring( @refer, 4 ), string( @refer-schema ), string( @name ) ) )"/>;</xsl:for-each>
<xsl:for-each select="$children">
  public java.util.List <xsl:value-of select="ext:getChildProperty( string( $descriptor ), string( $self/@name ), $schema, string( ../@name ), string( ../@*[local-name() = 'Schema'] ), string( @name ) )"/>;</xsl:for-each>
  private int hash;

  public String uri()
  {
    return "<xsl:value-of select="concat( $ns, '.', $class, ':' )"/>"<xsl:choose><xsl:when test="xs:key/xs:field"><xsl:for-each select="xs:key/xs:field"><xsl:if test="position() &gt; 1"> + "/"</xsl:if> + <xsl:call-template name="property"><xsl:with-param name="column" select="substring( @xpath, 2 )"/></xsl:call-template></xsl:for-each></xsl:when><xsl:otherwise> + ActiveRecordId</xsl:otherwise></xsl:choose>;
  }

  /**
   * The value of a column, by column or property name.
   */
  Object get( String name )
  {<xsl:for-each select="xs:complexType/xs:attribute">
    if( name.equalsIgnoreCase( "<xsl:value-of select="@name"/>" ) || name.equals( "<xsl:call-template name="property"/>" ) )
      return <xsl:call-template name="property"/>;</xsl:for-each>
    return null;
  }

  public boolean contains( Hashtable properties )
  {
    for( Object name : properties.keySet() )
    {
      Object value = get( name.toString() );

      if( value == null || !value.toString().equals( String.valueOf( properties.get( name ) ) ) )
        return false;
    }

    return true;
  }

  protected void refreshHash()
  {
    hash = java.util.Arrays.deepHashCode( new Object[]{ <xsl:value-of select="$values"/> } );
  }

  public boolean isDirty()
  {
    return hash != java.util.Arrays.deepHashCode( new Object[]{ <xsl:value-of select="$values"/> } );
  }

  public void cleanUp()
  {
  }

  public DataMapper createDataMapper( Database database )
  {
    return new <xsl:value-of select="$class"/>DataMapper( database );
  }
}
</file>
    <file name="{$class}DataMapper.java">package <xsl:value-of select="$ns"/>;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import welmeto.data.management.DataMapper;
import welmeto.data.management.Database;
import welmeto.data.management.DatabaseConnectionMonitor;
import welmeto.data.management.DomainObject;
import welmeto.data.management.ICommandBuilder;
import welmeto.data.management.QueryOptions;
import welmeto.data.management.RelationInfo;

public class <xsl:value-of select="$class"/>DataMapper extends DataMapper
{
  public <xsl:value-of select="$class"/>DataMapper()
  {
    this( new <xsl:value-of select="$dbClass"/>() );
  }

  public <xsl:value-of select="$class"/>DataMapper( Database database )
  {
    super( database );
  }

  public Class getDomainObjectClass()
  {
    return <xsl:value-of select="$class"/>.class;
  }

  public ICommandBuilder getCommandBuilder()
  {
    return new <xsl:value-of select="ext:getCommandBuilder( string( ../../../@name ) )"/>();
  }

  public String getTableName()
  {
    return "<xsl:value-of select="$table"/>";
  }

  public String getSafeName( String name )
  {<xsl:for-each select="xs:complexType/xs:attribute">
    if( name.equals( "<xsl:call-template name="property"/>" ) )
      return "<xsl:value-of select="ext:getQuotedName( string( @name ) )"/>";</xsl:for-each>
    return name;
  }

  public Hashtable getRelation( String relationName )
  {
    // relations are loaded by loadRelations
    return null;
  }

  protected ArrayList fill( PreparedStatement command, int offset, int limit ) throws Exception
  {
    ArrayList result = new ArrayList();
    ResultSet set = command.executeQuery();

    for( int row = 0; ( limit &lt;= 0 || result.size() &lt; limit ) &amp;&amp; set.next(); row++ )
      if( row &gt;= offset )
        result.add( doLoad( set ) );

    set.close();
    return result;
  }

  protected ArrayList findWhere( String condition, Object... args ) throws Exception
  {
    PreparedStatement command = getDatabase().createCommand( "Select * From " + getTableName() + " Where " + condition );

    for( int i = 0; i &lt; args.length; i++ )
      <xsl:value-of select="$dbClass"/>.set( command, i + 1, args[ i ] );

    return fill( command, 0, 0 );
  }

  protected DomainObject doLoad( ResultSet set ) throws Exception
  {
    <xsl:value-of select="$class"/> object = new <xsl:value-of select="$class"/>();
<xsl:for-each select="xs:complexType/xs:attribute">
    object.<xsl:call-template name="property"/> = <xsl:choose><xsl:when test="ext:getType( string( @type ), 'dataReader' ) = 'getArray'">set.getArray( "<xsl:value-of select="@name"/>" ) == null ? null : getTypedArray( set.getArray( "<xsl:value-of select="@name"/>" ) )</xsl:when><xsl:otherwise>(<xsl:value-of select="ext:getType( string( @type ), 'java' )"/>) <xsl:value-of select="$dbClass"/>.value( set.<xsl:value-of select="ext:getType( string( @type ), 'dataReader' )"/>( "<xsl:value-of select="@name"/>" ), set )</xsl:otherwise></xsl:choose>;</xsl:for-each>
    object.refreshHash();
    return registerRecord( object );
  }

  protected DomainObject doLoad( Hashtable fields ) throws Exception
  {
    <xsl:value-of select="$class"/> object = new <xsl:value-of select="$class"/>();

    for( Object key : fields.keySet() )
    {
      String name = key.toString();
      Object value = fields.get( key );
<xsl:for-each select="xs:complexType/xs:attribute">
      if( name.equalsIgnoreCase( "<xsl:value-of select="@name"/>" ) || name.equals( "<xsl:call-template name="property"/>" ) )
        object.<xsl:call-template name="property"/> = <xsl:choose><xsl:when test="ext:getType( string( @type ), 'parseFunction' ) = ''">(<xsl:value-of select="ext:getType( string( @type ), 'java' )"/>) value</xsl:when><xsl:otherwise>value == null ? null : <xsl:value-of select="ext:getType( string( @type ), 'parseFunction' )"/>( value.toString() )</xsl:otherwise></xsl:choose>;</xsl:for-each>
    }

    return object;
  }

  protected void loadRelations( DomainObject domainObject, QueryOptions queryOptions ) throws Exception
  {
    <xsl:value-of select="$class"/> object = (<xsl:value-of select="$class"/>) domainObject;

    for( RelationInfo relation : queryOptions.getRelations( this ) )
    {
      String name = relation.getRelation().toString();
<xsl:for-each select="xs:keyref">
      <xsl:variable name="parent" select="$tables[concat( 'pk_', @name ) = current()/@refer and @*[local-name() = 'Schema'] = current()/@refer-schema]"/>
      if( name.equals( "<xsl:value-of select="ext:getParentProperty( string( $descriptor ), string( $self/@name ), $schema, substring( @refer, 4 ), string( @refer-schema ), string( @name ) )"/>" ) )
      {
        ArrayList parents = new <xsl:call-template name="class"><xsl:with-param name="table" select="$parent"/></xsl:call-template>DataMapper( getDatabase() ).findWhere( "<xsl:call-template name="condition"><xsl:with-param name="fields" select="xs:field"/><xsl:with-param name="attribute" select="'related'"/></xsl:call-template>"<xsl:for-each select="xs:field">, object.<xsl:call-template name="property"><xsl:with-param name="column" select="substring( @xpath, 2 )"/></xsl:call-template></xsl:for-each> );
        object.<xsl:value-of select="ext:getParentProperty( string( $descriptor ), string( $self/@name ), $schema, substring( @refer, 4 ), string( @refer-schema ), string( @name ) )"/> = parents.isEmpty() ? null : (<xsl:call-template name="class"><xsl:with-param name="table" select="$parent"/></xsl:call-template>) parents.get( 0 );
      }</xsl:for-each>
<xsl:for-each select="$children">
      if( name.equals( "<xsl:value-of select="ext:getChildProperty( string( $descriptor ), string( $self/@name ), $schema, string( ../@name ), string( ../@*[local-name() = 'Schema'] ), string( @name ) )"/>" ) )
        object.<xsl:value-of select="ext:getChildProperty( string( $descriptor ), string( $self/@name ), $schema, string( ../@name ), string( ../@*[local-name() = 'Schema'] ), string( @name ) )"/> = new <xsl:call-template name="class"><xsl:with-param name="table" select=".."/></xsl:call-template>DataMapper( getDatabase() ).findWhere( "<xsl:call-template name="condition"><xsl:with-param name="fields" select="xs:field"/></xsl:call-template>"<xsl:for-each select="xs:field"><xsl:variable name="related" select="substring( @related, 2 )"/>, object.<xsl:for-each select="$self"><xsl:call-template name="property"><xsl:with-param name="column" select="$related"/></xsl:call-template></xsl:for-each></xsl:for-each> );</xsl:for-each>
    }
  }

  /**
   * Runs one change of the object in a transaction of its own, or in the one already open, and
   * reports it to the synchronized clients.
   */
  private int execute( <xsl:value-of select="$class"/> object, int operation, String sql, Object... args ) throws Exception
  {
    startSynchronization();
    DatabaseConnectionMonitor monitor = new DatabaseConnectionMonitor( getDatabase() );
    int count;

    try
    {
      PreparedStatement command = getDatabase().createCommand( sql, Statement.RETURN_GENERATED_KEYS );

      for( int i = 0; i &lt; args.length; i++ )
        <xsl:value-of select="$dbClass"/>.set( command, i + 1, args[ i ] );

      count = command.executeUpdate();
<xsl:for-each select="xs:complexType/xs:attribute[@*[local-name() = 'AutoIncrement'] = 'true'][1]">
      ResultSet keys = command.getGeneratedKeys();

      if( operation == create &amp;&amp; keys.next() )
        object.<xsl:call-template name="property"/> = (<xsl:value-of select="ext:getType( string( @type ), 'java' )"/>) <xsl:value-of select="$dbClass"/>.value( keys.<xsl:value-of select="ext:getType( string( @type ), 'dataReader' )"/>( 1 ), keys );
</xsl:for-each>
      raiseAffected( object, operation );
      monitor.commitTransaction();
    }
    catch( Exception e )
    {
      monitor.rollbackTransaction();
      throw e;
    }
    finally
    {
      monitor.close();
    }

    invokeSynchronization();
    return count;
  }

  public DomainObject create( DomainObject domainObject ) throws Exception
  {
    <xsl:value-of select="$class"/> object = (<xsl:value-of select="$class"/>) domainObject;
    execute( object, create, "Insert Into <xsl:value-of select="$table"/> (<xsl:for-each select="$insertable"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="ext:getQuotedName( string( @name ) )"/></xsl:for-each>) Values (<xsl:for-each select="$insertable"><xsl:if test="position() &gt; 1">, </xsl:if>?</xsl:for-each>)"<xsl:for-each select="$insertable">, object.<xsl:call-template name="property"/></xsl:for-each> );
    return registerRecord( object );
  }

  private int updateRow( <xsl:value-of select="$class"/> object ) throws Exception
  {<xsl:choose><xsl:when test="xs:key/xs:field">
    return execute( object, update, "Update <xsl:value-of select="$table"/> Set <xsl:for-each select="$insertable"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="concat( ext:getQuotedName( string( @name ) ), ' = ?' )"/></xsl:for-each> Where <xsl:value-of select="$condition"/>"<xsl:for-each select="$insertable">, object.<xsl:call-template name="property"/></xsl:for-each><xsl:value-of select="$keyValues"/> );</xsl:when><xsl:otherwise>
    throw new Exception( "<xsl:value-of select="$table"/> has no primary key" );</xsl:otherwise></xsl:choose>
  }

  public DomainObject update( DomainObject domainObject ) throws Exception
  {
    updateRow( (<xsl:value-of select="$class"/>) domainObject );
    return domainObject;
  }

  public DomainObject remove( DomainObject domainObject ) throws Exception
  {
    <xsl:value-of select="$class"/> object = (<xsl:value-of select="$class"/>) domainObject;<xsl:choose><xsl:when test="xs:key/xs:field">
    execute( object, delete, "Delete From <xsl:value-of select="$table"/> Where <xsl:value-of select="$condition"/>"<xsl:value-of select="$keyValues"/> );
    return object;</xsl:when><xsl:otherwise>
    throw new Exception( "<xsl:value-of select="$table"/> has no primary key" );</xsl:otherwise></xsl:choose>
  }

  /**
   * Updates the object's row, or inserts it when its key is not set or no row has it.
   */
  public DomainObject save( DomainObject domainObject ) throws Exception
  {
    <xsl:value-of select="$class"/> object = (<xsl:value-of select="$class"/>) domainObject;
    return <xsl:for-each select="xs:key/xs:field">object.<xsl:call-template name="property"><xsl:with-param name="column" select="substring( @xpath, 2 )"/></xsl:call-template> == null || </xsl:for-each><xsl:if test="xs:key/xs:field">updateRow( object ) == 0 ? </xsl:if>create( object )<xsl:if test="xs:key/xs:field"> : object</xsl:if>;
  }

  protected PreparedStatement prepareCheckInCommand( DomainObject domainObject, String sqlQuery ) throws Exception
  {
    <xsl:value-of select="$class"/> object = (<xsl:value-of select="$class"/>) domainObject;
    PreparedStatement command = getDatabase().createCommand( modifyQueryForCheckIn( sqlQuery, "<xsl:choose><xsl:when test="xs:key/xs:field"><xsl:value-of select="$condition"/></xsl:when><xsl:otherwise>1 = 0</xsl:otherwise></xsl:choose>" ) );
    Object[] args = { <xsl:value-of select="substring( $keyValues, 3 )"/> };

    for( int i = 0; i &lt; args.length; i++ )
      <xsl:value-of select="$dbClass"/>.set( command, i + 1, args[ i ] );

    return command;
  }
}
</file>
  </xsl:template>

  <!-- client classes: ActionScript value objects mapped to the server's domain objects -->
  <xsl:template name="client">
    <folder name="{translate( concat( 'client.', $clientNs ), '.', '\' )}">
      <xsl:for-each select="$tables">
        <xsl:variable name="class"><xsl:call-template name="class"/></xsl:variable>
        <file name="{$class}.as">package <xsl:value-of select="$clientNs"/>
{
  [Bindable]
  [RemoteClass(alias="<xsl:value-of select="concat( $ns, '.', $class )"/>")]
  public class <xsl:value-of select="$class"/>
  {<xsl:for-each select="xs:complexType/xs:attribute">
    public var <xsl:call-template name="property"/>:<xsl:value-of select="ext:getType( string( @type ), 'as' )"/>;</xsl:for-each>
  }
}
</file>
      </xsl:for-each>
    </folder>
  </xsl:template>
</xsl:stylesheet>
