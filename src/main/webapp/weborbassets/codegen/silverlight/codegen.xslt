<?xml version="1.0" encoding="UTF-8"?>
<!-- Silverlight (C#) client code for a remoting service: one source file with a class per data type
     and a proxy class whose methods call the service through the WelmeTo client. In FULL mode a
     project file comes with it. The names come from SilverlightXsltExtension. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:sl="http://xml.apache.org/xalan/java/welmeto.util.codegen.SilverlightXsltExtension" exclude-result-prefixes="sl">
  <xsl:output method="xml" indent="no"/>
  <xsl:key name="types" match="datatype|enum" use="@name"/>
  <xsl:variable name="name" select="sl:getServiceName()"/>

  <xsl:template match="/namespaces">
    <folder name="welmeto-codegen">
      <file name="{$name}.cs">
        <xsl:text>using System;&#10;using Welmeto.Client;&#10;</xsl:text>
        <xsl:apply-templates select="//datatype | //enum | //service"/>
      </file>
      <xsl:if test="runtime/@generationMode = 'FULL'">
        <file name="{$name}.csproj">
          <Project ToolsVersion="4.0" DefaultTargets="Build" xmlns="http://schemas.microsoft.com/developer/msbuild/2003">
            <PropertyGroup>
              <ProjectGuid>{<xsl:value-of select="sl:getGuid()"/>}</ProjectGuid>
              <OutputType>Library</OutputType>
              <AssemblyName><xsl:value-of select="$name"/></AssemblyName>
            </PropertyGroup>
            <ItemGroup>
              <Reference Include="WelmetoClient"><HintPath><xsl:value-of select="sl:getWelmeToPath()"/>/weborbassets/silverlight/WelmetoClient.dll</HintPath></Reference>
              <Compile Include="{$name}.cs"/>
            </ItemGroup>
            <Import Project="$(MSBuildExtensionsPath32)\Microsoft\Silverlight\$(SilverlightVersion)\Microsoft.Silverlight.CSharp.targets"/>
          </Project>
        </file>
      </xsl:if>
    </folder>
  </xsl:template>

  <!-- the C# name of a type: a generated class by its full name, else the Silverlight mapping -->
  <xsl:template name="type">
    <xsl:param name="type" select="@type"/>
    <xsl:param name="native" select="@nativetype"/>
    <xsl:variable name="class" select="key( 'types', $type )"/>
    <xsl:choose>
      <xsl:when test="$class"><xsl:value-of select="concat( $class/../@fullname, '.', $class/@name )"/></xsl:when>
      <xsl:when test="contains( $native, '.' ) or contains( $native, '&lt;' )">object</xsl:when>
      <xsl:otherwise><xsl:value-of select="$native"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="datatype">
namespace <xsl:value-of select="../@fullname"/>
{
  public class <xsl:value-of select="@name"/><xsl:if test="@parentName"> : <xsl:value-of select="concat( @parentNamespace, '.', @parentName )"/></xsl:if>
  {
<xsl:for-each select="const">    public const <xsl:call-template name="type"/><xsl:value-of select="concat( ' ', @name, ' = ' )"/>
      <xsl:choose>
        <xsl:when test="@type = 'String'">"<xsl:value-of select="@value"/>"</xsl:when>
        <xsl:otherwise><xsl:value-of select="@value"/></xsl:otherwise>
      </xsl:choose>;
</xsl:for-each>
<xsl:for-each select="field">    public <xsl:call-template name="type"/><xsl:value-of select="concat( ' ', @name )"/>;
</xsl:for-each>  }
}
</xsl:template>

  <xsl:template match="enum">
namespace <xsl:value-of select="../@fullname"/>
{
  public enum <xsl:value-of select="@name"/>
  {
<xsl:for-each select="field"><xsl:text>    </xsl:text><xsl:value-of select="@name"/><xsl:if test="position() != last()">,</xsl:if><xsl:text>&#10;</xsl:text></xsl:for-each>  }
}
</xsl:template>

  <xsl:template match="service">
namespace <xsl:value-of select="@namespace"/>
{
  public class <xsl:value-of select="$name"/>
  {
    private WelmetoClient client = new WelmetoClient( "<xsl:value-of select="@endpointURL"/>" );
<xsl:for-each select="method">
    public void <xsl:value-of select="@name"/>(<xsl:for-each select="arg"><xsl:text> </xsl:text><xsl:call-template name="type"/><xsl:value-of select="concat( ' ', @name, ',' )"/></xsl:for-each> Responder&lt;<xsl:choose>
      <xsl:when test="@type = 'void'">object</xsl:when>
      <xsl:otherwise><xsl:call-template name="type"/></xsl:otherwise>
    </xsl:choose>&gt; responder )
    {
      client.Invoke( "<xsl:value-of select="../@fullname"/>", "<xsl:value-of select="@name"/>", new object[] {<xsl:for-each select="arg"><xsl:text> </xsl:text><xsl:value-of select="@name"/><xsl:if test="position() != last()">,</xsl:if></xsl:for-each> }, responder );
    }
</xsl:for-each>  }
}
</xsl:template>
</xsl:stylesheet>
