package welmeto.handler;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.SpringApp;

/**
 * Beans of the web application's Spring context (ContextLoaderListener), called by bean id.
 */
public class SpringBeanHandlerTest
{
  public interface ICalculator
  {
    int sum( List<Integer> values );
  }

  public static class Calculator implements ICalculator
  {
    public int sum( List<Integer> values )
    {
      int sum = 0;

      // Each element is unboxed as an Integer, so the list must hold Integers by the time sum
      // runs.
      for( Integer value : values )
        sum += value;

      return sum;
    }
  }

  @ClassRule
  public static SpringApp spring = new SpringApp();

  @Test
  @SuppressWarnings( "unchecked" )
  public void beanIsCalledAndDescribedByItsId() throws Exception
  {
    // The cast keeps the array as the single list argument: 1 + 2 + 3 = 6.
    assertEquals( 6, ( (Number) spring.call( "calculator", "sum", (Object) new Object[]{ 1, 2, 3 } ).result ).intValue() );

    Map<String, Object> description = spring.describe( "calculator" );
    assertEquals( "calculator", description.get( "address" ) );
    // The first entry of the functions array describes sum.
    assertEquals( "sum", ( (Map<String, Object>) ( (Object[]) description.get( "functions" ) )[ 0 ] ).get( "name" ) );
  }

  /**
   * A JDK proxy's methods have no generic types: the elements become Integers only through the
   * proxied class's method.
   */
  @Test
  public void aopProxyTakesTheGenericTypesOfItsTarget() throws Exception
  {
    assertEquals( 3, ( (Number) spring.call( "proxiedCalculator", "sum", (Object) new Object[]{ 1, 2 } ).result ).intValue() );
  }
}
