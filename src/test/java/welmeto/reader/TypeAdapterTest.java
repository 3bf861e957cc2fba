/*
 * Checks how the reader's wrapper types adapt to Java types: scalars to numbers, enums, calendars
 * and defaults for null, and anonymous objects to beans whose field generics, interface mappings
 * and keyword fields steer each property.
 */
package welmeto.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import welmeto.cluster.NodeStatus;
import welmeto.config.AbstractMappingsConfig;
import welmeto.config.SerializationConfigHandler;
import welmeto.exceptions.AdaptingException;

public class TypeAdapterTest
{
  public interface Shape
  {
  }

  public static class Square implements Shape
  {
    public int side;
  }

  public static class Drawing
  {
    public List<Integer> sizes;
    public Hashtable<String, Object> tags;
    public Shape shape;
    /**
     * Filled from the _function property, as the test adds function to the keywords.
     */
    private String function;
  }

  @Test
  public void scalarsBecomeTheTypesAskedFor() throws Exception
  {
    assertEquals( 5, new ConcreteObject( 5.0 ).adapt( int.class ) );
    assertEquals( 12L, new StringType( "12" ).adapt( Long.class ) );
    assertEquals( NodeStatus.ONLINE, new StringType( "ONLINE" ).adapt( NodeStatus.class ) );
    // Null becomes 0 for a primitive int but stays null for Integer.
    assertEquals( 0, new ConcreteObject( null ).adapt( int.class ) );
    assertNull( new ConcreteObject( null ).adapt( Integer.class ) );
    assertEquals( 1000L, ( (Calendar) new ConcreteObject( new Date( 1000 ) ).adapt( Calendar.class ) ).getTimeInMillis() );
    assertFalse( new StringType( "abc" ).canAdaptTo( int.class ) );
    assertTrue( new StringType( "abc" ).canAdaptTo( Object.class ) );
  }

  @Test
  public void objectsFillBeansByTheGenericTypesOfTheirFields() throws Exception
  {
    // Maps the Shape interface to Square so the shape property can be built as a concrete class.
    new AbstractMappingsConfig().configureMapping( Shape.class.getName(), Square.class.getName() );
    new SerializationConfigHandler().getKeywords().add( "function" );
    AnonymousObject shape = new AnonymousObject();
    shape.properties.put( "side", new ConcreteObject( 3.0 ) );
    AnonymousObject tags = new AnonymousObject();
    // Hashtable refuses null values, and the assertions below expect the none key to be left out.
    tags.properties.put( "none", new ConcreteObject( null ) );
    tags.properties.put( "kind", new StringType( "plan" ) );
    AnonymousObject drawing = new AnonymousObject();
    // List<Integer> makes both 1.0 and the string 2 adapt to Integer.
    drawing.properties.put( "sizes", new ArrayType( new Object[]{ new ConcreteObject( 1.0 ), new StringType( "2" ) } ) );
    drawing.properties.put( "tags", tags );
    drawing.properties.put( "shape", shape );
    // The underscore prefix pairs with the function keyword to fill the field named function.
    drawing.properties.put( "_function", new StringType( "draw" ) );

    Drawing result = (Drawing) drawing.adapt( Drawing.class );

    assertEquals( Arrays.asList( 1, 2 ), result.sizes );
    assertEquals( "plan", result.tags.get( "kind" ) );
    assertFalse( result.tags.containsKey( "none" ) );
    assertEquals( 3, ( (Square) result.shape ).side );
    assertEquals( "draw", result.function );
    assertTrue( drawing.defaultAdapt() instanceof Map );

    // An object cannot become a String; the adapter must throw AdaptingException.
    try
    {
      drawing.adapt( String.class );
      fail();
    }
    catch( AdaptingException expected )
    {
    }
  }
}
