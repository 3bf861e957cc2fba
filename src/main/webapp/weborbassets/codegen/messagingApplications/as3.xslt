<?xml version="1.0" encoding="UTF-8"?>
<!-- ActionScript 3 client code for a messaging (RTMP) application: a class that connects to it,
     over HTTP (RTMPT on the server's HTTP port) when the Tunnel feature (id 5) is included. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no"/>

  <xsl:template match="/data">
    <xsl:variable name="host" select="substring-before( concat( translate( substring-after( welmetoURL, '://' ), '/', ':' ), ':' ), ':' )"/>
    <xsl:variable name="url">
      <xsl:choose>
        <xsl:when test="features/feature[ id = 5 ]/included = 'true'">rtmpt://<xsl:value-of select="concat( $host, ':', welmetoHTTPPort )"/></xsl:when>
        <xsl:otherwise>rtmp://<xsl:value-of select="$host"/></xsl:otherwise>
      </xsl:choose>
      <xsl:value-of select="concat( '/', applicationName )"/>
    </xsl:variable>
    <xsl:variable name="class" select="concat( translate( applicationName, '-. /', '____' ), 'Connection' )"/>
    <folder name="welmeto-codegen">
      <file name="{$class}.as">package
{
  import flash.events.NetStatusEvent;
  import flash.net.NetConnection;

  public class <xsl:value-of select="$class"/> extends NetConnection
  {
    public static const URL:String = "<xsl:value-of select="$url"/>";

    public function <xsl:value-of select="$class"/>( onStatus:Function )
    {
      addEventListener( NetStatusEvent.NET_STATUS, function( event:NetStatusEvent ):void { onStatus( event.info.code ); } );
      connect( URL );
    }
  }
}
</file>
    </folder>
  </xsl:template>
</xsl:stylesheet>
