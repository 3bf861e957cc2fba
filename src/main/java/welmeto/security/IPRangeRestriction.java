/*
 * Decides whether the calling client's IPv4 address falls inside a range built from a dotted
 * subnet address and a dotted mask. The constructor parses both strings once, stores the address
 * octets as the range start, derives the end octets from address and mask, and keeps the end as
 * text for messages. pass() reads the current request from ThreadContext, turns the remote address
 * into one number and compares it with both ends inclusively. getDetails builds a readable
 * explanation from the same request, and equals and hashCode use only the two strings as given.
 */
package welmeto.security;

import java.util.StringTokenizer;

import javax.servlet.ServletRequest;

import welmeto.util.ThreadContext;

public class IPRangeRestriction implements IRestriction
  {
  public String subnetAddress;
  public String subnetMask;

  /**
   * Dotted text of the computed range end, built by the constructor and shown by getDetails.
   */
  private String to = "";
  /**
   * Range start octets; an octet missing from a short address string stays 0.
   */
  private short subnetAddressTokens[] = new short[ 4 ];
  private short endRangeTokens[] = new short[ 4 ];

  public IPRangeRestriction( String subnetAddress, String subnetMask )
  {
    this.subnetAddress = subnetAddress;
    this.subnetMask = subnetMask;

    StringTokenizer tokenizer = new StringTokenizer( subnetAddress, "." );

    int i = 0;
    while( tokenizer.hasMoreElements() )
    {
      // A fifth dotted part is rejected before it could run past the four-element array.
      if( i == 4 )
        throw new IllegalArgumentException( "unable to parse subnet address - " + subnetAddress );

      subnetAddressTokens[ i++ ] = (short)Integer.parseInt( tokenizer.nextToken() );
    }

    tokenizer = new StringTokenizer( subnetMask, "." );

    i = 0;
    while( tokenizer.hasMoreElements() )
    {
      if( i == 4 )
        throw new IllegalArgumentException( "unable to parse subnet mask - " + subnetMask );

      int subnetMaskToken = Integer.parseInt( tokenizer.nextToken() );

      // each end range token is the complement of address token XOR mask token
      endRangeTokens[ i ] = (short)( ~( subnetAddressTokens[ i ] ^ subnetMaskToken ) );

      // workaround for negative value
      if( endRangeTokens[ i ] < 0 )
        endRangeTokens[ i ] = (short)( endRangeTokens[ i ] & 255 );

      to += String.valueOf( endRangeTokens[ i ] );

      if( i != 3 )
        to += ".";

      i++;
    }
  }

  public boolean pass()
  {
    // The request must already be stored in ThreadContext for the current thread before pass is
    // called.
    ServletRequest request = (ServletRequest) ThreadContext.httpRequest.get();
    String remoteAddr = request.getRemoteAddr();

    // an IPv6 client cannot belong to an IPv4 range
    if( remoteAddr.indexOf( ':' ) >= 0 )
      return false;

    StringTokenizer tokenizer = new StringTokenizer( remoteAddr, "." );

    // Exactly four dotted parts are expected; with fewer, nextToken throws.
    int token1 = Integer.parseInt( tokenizer.nextToken() );
    int token2 = Integer.parseInt( tokenizer.nextToken() );
    int token3 = Integer.parseInt( tokenizer.nextToken() );
    int token4 = Integer.parseInt( tokenizer.nextToken() );

    long address = ( ( token1 * 256L + token2 ) * 256 + token3 ) * 256 + token4;
    return address >= toLong( subnetAddressTokens ) && address <= toLong( endRangeTokens );
  }

  private static long toLong( short[] tokens )
  {
    // Same packing as in pass, applied to the stored octets so both sides of the comparison use
    // one scale.
    return ( ( tokens[ 0 ] * 256L + tokens[ 1 ] ) * 256 + tokens[ 2 ] ) * 256 + tokens[ 3 ];
  }

  public String getDetails( boolean grant )
  {
    ServletRequest request = (ServletRequest) ThreadContext.httpRequest.get();
    String remoteAddr = request.getRemoteAddr();

    StringBuilder details = new StringBuilder();

    details.append( "Remote address " );
    details.append( remoteAddr );

    // The grant flag selects both this membership phrase and the outcome word appended further
    // down.
    if( grant )
      details.append( " does not belong " );
    else
      details.append( " belongs " );

    details.append( " to the group of computers with the following IP range:\n\tfrom: " );
    details.append( subnetAddress );
    details.append( "\n\tto:" );
    details.append( to );
    details.append( "access to this group has been " );

    if( grant )
      details.append( " granted" );
    else
      details.append( " rejected " );

    return details.toString();
  }

  public String getSubnetAddress()
  {
    return subnetAddress;
  }

  public String getSubnetMask()
  {
    return subnetMask;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !( obj instanceof IPRangeRestriction ) )
      return false;
    
    IPRangeRestriction otherObj = (IPRangeRestriction) obj;
    return otherObj.subnetAddress.equals( subnetAddress ) && otherObj.subnetMask.equals( subnetMask );
  }

  @Override
  public int hashCode()
  {
    return subnetAddress.hashCode() * 31 + subnetMask.hashCode();
  }
}
