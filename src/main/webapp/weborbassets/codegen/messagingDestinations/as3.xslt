<?xml version="1.0" encoding="UTF-8"?>
<!-- ActionScript 3 client code for a messaging destination: a class that publishes to it and
     receives its messages over the server's polling AMF channel; with fullCode an application
     that uses it comes along. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no"/>

  <xsl:template match="/runtime/data">
    <xsl:variable name="class" select="concat( translate( destinationId, '-. ', '___' ), 'Messaging' )"/>
    <folder name="welmeto-codegen">
      <file name="{$class}.as">package
{
  import mx.messaging.ChannelSet;
  import mx.messaging.Consumer;
  import mx.messaging.Producer;
  import mx.messaging.channels.AMFChannel;
  import mx.messaging.events.MessageEvent;
  import mx.messaging.messages.AsyncMessage;

  public class <xsl:value-of select="$class"/>
  {
    private var consumer:Consumer = new Consumer();
    private var producer:Producer = new Producer();

    public function <xsl:value-of select="$class"/>( onMessage:Function )
    {
      var channel:AMFChannel = new AMFChannel( "my-polling-amf", "<xsl:value-of select="welmetoURL"/>" );
      channel.pollingEnabled = true;
      var channelSet:ChannelSet = new ChannelSet();
      channelSet.addChannel( channel );

      consumer.destination = producer.destination = "<xsl:value-of select="destinationId"/>";
      consumer.channelSet = producer.channelSet = channelSet;
      consumer.addEventListener( MessageEvent.MESSAGE, function( event:MessageEvent ):void { onMessage( event.message.body ); } );
      consumer.subscribe();
    }

    public function send( body:Object ):void
    {
      var message:AsyncMessage = new AsyncMessage();
      message.body = body;
      producer.send( message );
    }
  }
}
</file>
      <xsl:if test="fullCode = 'true'">
        <file name="Main.mxml">
          <s:Application xmlns:fx="http://ns.adobe.com/mxml/2009" xmlns:s="library://ns.adobe.com/flex/spark" creationComplete="init()">
            <fx:Script>
      private var messaging:<xsl:value-of select="$class"/>;

      private function init():void
      {
        messaging = new <xsl:value-of select="$class"/>( trace );
        messaging.send( "Hello" );
      }
</fx:Script>
          </s:Application>
        </file>
      </xsl:if>
    </folder>
  </xsl:template>
</xsl:stylesheet>
