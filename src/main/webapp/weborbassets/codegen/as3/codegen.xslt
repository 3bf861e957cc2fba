<?xml version="1.0" encoding="UTF-8"?>
<!-- ActionScript 3 client code for a remoting service: one class per data type and a proxy class
     whose methods call the service through a RemoteObject. In FULL mode the folder is also a
     Flash Builder ActionScript project with a main application that calls the service. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no"/>
  <xsl:key name="types" match="datatype|enum" use="@name"/>
  <xsl:variable name="service" select="//service"/>

  <xsl:template match="/namespaces">
    <folder name="welmeto-codegen">
      <xsl:apply-templates select="namespace"/>
      <xsl:if test="runtime/@generationMode = 'FULL'">
        <file name=".actionScriptProperties">
          <actionScriptProperties mainApplicationPath="Main.mxml" version="3">
            <compiler sourceFolderPath="" outputFolderPath="bin-debug" htmlGenerate="true" htmlHistoryManagement="false"/>
            <applications><application path="Main.mxml"/></applications>
          </actionScriptProperties>
        </file>
        <file name="Main.mxml"><xsl:apply-templates select="$service" mode="main"/></file>
      </xsl:if>
    </folder>
  </xsl:template>

  <!-- a package is a folder; the default package is the root folder itself -->
  <xsl:template match="namespace">
    <xsl:choose>
      <xsl:when test="@name = 'defaultPackage'"><xsl:apply-templates select="*"/></xsl:when>
      <xsl:otherwise><folder name="{@name}"><xsl:apply-templates select="*"/></folder></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="package">
    <xsl:text>package </xsl:text>
    <xsl:if test="../@name != 'defaultPackage'"><xsl:value-of select="../@fullname"/></xsl:if>
    <xsl:text>&#10;{&#10;</xsl:text>
  </xsl:template>

  <!-- imports the classes of the data types used in this file that live in other packages -->
  <xsl:template name="imports">
    <xsl:param name="types"/>
    <xsl:variable name="package" select="../@fullname"/>
    <xsl:for-each select="key( 'types', $types )[ ../@fullname != $package and ../@name != 'defaultPackage' ]">  import <xsl:value-of select="concat( ../@fullname, '.', @name )"/>;&#10;</xsl:for-each>
    <xsl:if test="$types[ . = 'ArrayCollection' ]">  import mx.collections.ArrayCollection;&#10;</xsl:if>
  </xsl:template>

  <xsl:template match="datatype">
    <file name="{@name}.as">
      <xsl:call-template name="package"/>
      <xsl:call-template name="imports"><xsl:with-param name="types" select="*/@type | @parentName"/></xsl:call-template>
      <xsl:text>&#10;  [Bindable]&#10;  [RemoteClass(alias="</xsl:text><xsl:value-of select="@fullname"/>")]
  public class <xsl:value-of select="@name"/>
      <xsl:if test="@parentName"> extends <xsl:value-of select="@parentName"/></xsl:if>
      <xsl:text>&#10;  {&#10;</xsl:text>
      <xsl:for-each select="const">    public static const <xsl:value-of select="concat( @name, ':', @type, ' = ' )"/>
        <xsl:choose>
          <xsl:when test="@type = 'String'">"<xsl:value-of select="@value"/>"</xsl:when>
          <xsl:otherwise><xsl:value-of select="@value"/></xsl:otherwise>
        </xsl:choose>;&#10;</xsl:for-each>
      <xsl:for-each select="field">    public var <xsl:value-of select="concat( @name, ':', @type )"/>;&#10;</xsl:for-each>
      <xsl:text>  }&#10;}&#10;</xsl:text>
    </file>
  </xsl:template>

  <xsl:template match="enum">
    <file name="{@name}.as">
      <xsl:call-template name="package"/>
      <xsl:text>  public final class </xsl:text><xsl:value-of select="@name"/>
      <xsl:text>&#10;  {&#10;</xsl:text>
      <xsl:for-each select="field">    public static const <xsl:value-of select="@name"/>:String = "<xsl:value-of select="@name"/>";&#10;</xsl:for-each>
      <xsl:text>  }&#10;}&#10;</xsl:text>
    </file>
  </xsl:template>

  <xsl:template match="service">
    <file name="{@name}.as">
      <xsl:call-template name="package"/>
      <xsl:text>  import mx.rpc.AsyncToken;&#10;  import mx.rpc.remoting.RemoteObject;&#10;</xsl:text>
      <xsl:call-template name="imports"><xsl:with-param name="types" select="method/@type | method/arg/@type"/></xsl:call-template>
      <xsl:text>&#10;  public class </xsl:text><xsl:value-of select="@name"/>
  {
    private var remoteObject:RemoteObject;

    public function <xsl:value-of select="@name"/>()
    {
      remoteObject = new RemoteObject( "GenericDestination" );
      remoteObject.source = "<xsl:value-of select="@fullname"/>";
      remoteObject.endpoint = "<xsl:value-of select="@endpointURL"/>";
    }
<xsl:for-each select="method">
    public function <xsl:value-of select="@name"/>(<xsl:for-each select="arg"><xsl:text> </xsl:text><xsl:value-of select="concat( @name, ':', @type )"/><xsl:if test="position() != last()">,</xsl:if></xsl:for-each> ):AsyncToken
    {
      return remoteObject.<xsl:value-of select="@name"/>(<xsl:for-each select="arg"><xsl:text> </xsl:text><xsl:value-of select="@name"/><xsl:if test="position() != last()">,</xsl:if></xsl:for-each> );
    }
</xsl:for-each>
      <xsl:text>  }&#10;}&#10;</xsl:text>
    </file>
  </xsl:template>

  <!-- the main application calls the method the code was generated for, with its values -->
  <xsl:template match="service" mode="main">
    <xsl:variable name="called" select="method[ @containsvalues = '1' ][ 1 ]"/>
    <s:Application xmlns:fx="http://ns.adobe.com/mxml/2009" xmlns:s="library://ns.adobe.com/flex/spark" creationComplete="init()">
      <fx:Script>
        <xsl:text>&#10;      import mx.rpc.Responder;&#10;      import </xsl:text>
        <xsl:if test="@namespace != 'defaultPackage'"><xsl:value-of select="@namespace"/>.</xsl:if><xsl:value-of select="@name"/>;

      private var service:<xsl:value-of select="@name"/> = new <xsl:value-of select="@name"/>();

      private function init():void
      {<xsl:if test="$called">
        service.<xsl:value-of select="$called/@name"/>(<xsl:for-each select="$called/arg"><xsl:text> </xsl:text><xsl:choose>
          <xsl:when test="not( value )">null</xsl:when>
          <xsl:when test="@type = 'String'">"<xsl:value-of select="value"/>"</xsl:when>
          <xsl:otherwise><xsl:value-of select="value"/></xsl:otherwise>
        </xsl:choose><xsl:if test="position() != last()">,</xsl:if></xsl:for-each> ).addResponder( new Responder( trace, trace ) );</xsl:if>
      }
</fx:Script>
    </s:Application>
  </xsl:template>
</xsl:stylesheet>
