<?xml version="1.0" encoding="UTF-8"?>
<!-- The data model's code with a JavaScript client: the server part of codegen.xslt, and one script of client classes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema"
                xmlns:ext="xalan://welmeto.data.management.codegen.XsltExtention" exclude-result-prefixes="xs ext">
  <xsl:import href="codegen.xslt"/>

  <xsl:template name="client">
    <folder name="client">
      <file name="{/xs:schema/runtime/@modelName}.js">// <xsl:value-of select="$clientNs"/> classes of the server's domain objects (<xsl:value-of select="$ns"/>)
<xsl:for-each select="$tables">
  <xsl:variable name="class"><xsl:call-template name="class"/></xsl:variable>
function <xsl:value-of select="$class"/>()
{<xsl:for-each select="xs:complexType/xs:attribute">
  this.<xsl:call-template name="property"/> = null;</xsl:for-each>
}
</xsl:for-each></file>
    </folder>
  </xsl:template>
</xsl:stylesheet>
