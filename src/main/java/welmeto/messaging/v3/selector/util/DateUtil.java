/*
 * Parses date strings and shifts dates by an Interval. parse picks a pattern from the string
 * length alone, and subtract reuses add with the inverted interval.
 */
package welmeto.messaging.v3.selector.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
  /**
   * Both calendars are shared static state; add works on its own calendar instead, so concurrent
   * calls do not share them.
   */
  private static Calendar cal = Calendar.getInstance();
  private static Calendar cal2 = Calendar.getInstance();

  public static Date parse( String stringDate )
  {
    int length = stringDate.length();
    String format;
    // Length 10 selects a date-only pattern and length 19 selects date plus kk time, which is hour
    // of day 1 to 24. Any other length yields null, and so does a parse failure.
    if ( length == 10 ) // YYYY-MM-DD
      format = "yyyy-MM-dd";
    else if ( length == 19 ) // YYYY-MM-DD HH:MM:SS
      format = "yyyy-MM-dd kk:mm:ss";
    else
      return null;

    try
    {
      return new SimpleDateFormat( format ).parse( stringDate );
    }
    catch( ParseException e )
    {
      return null;
    }
  }

  public static Date add( Date date, Interval interval )
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime( date );
    // Fields are added from years down to seconds in this order, so month-end clamping happens
    // before the day step. For example, Jan 31 plus one month and one day gives Feb 28, then Mar
    // 1, in a non-leap year.
    cal.add( Calendar.YEAR, interval.getYears() );
    cal.add( Calendar.MONTH, interval.getMonthes() );
    cal.add( Calendar.DAY_OF_MONTH, interval.getDays() );
    cal.add( Calendar.HOUR_OF_DAY, interval.getHours() );
    cal.add( Calendar.MINUTE, interval.getMinutes() );
    cal.add( Calendar.SECOND, interval.getSeconds() );

    return cal.getTime();
  }

  public static Date subtract( Date date, Interval interval )
  {
    return add( date, interval.createInverted() );
  }

}
