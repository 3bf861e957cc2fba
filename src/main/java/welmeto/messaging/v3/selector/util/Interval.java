package welmeto.messaging.v3.selector.util;

/**
 * A span of calendar time in years, months, days, hours, minutes and seconds.
 */
public class Interval
{
  private final int years;
  /**
   * Fields are kept exactly as given. Nothing is normalized, so 90 minutes stays 90 minutes rather
   * than 1 hour 30.
   */
  private final int monthes;
  private final int days;
  private final int hours;
  private final int minutes;
  private final int seconds;

  public Interval( int years, int monthes, int days, int hours, int minutes, int seconds )
  {
    this.years = years;
    this.monthes = monthes;
    this.days = days;
    this.hours = hours;
    this.minutes = minutes;
    this.seconds = seconds;
  }

  public int getYears()
  {
    return years;
  }

  public int getMonthes()
  {
    return monthes;
  }

  public int getDays()
  {
    return days;
  }

  public int getHours()
  {
    return hours;
  }

  public int getMinutes()
  {
    return minutes;
  }

  public int getSeconds()
  {
    return seconds;
  }

  /**
   * The same span backwards: every field negated.
   */
  public Interval createInverted()
  {
    // Fields stay separate: inverting 1 month and -3 days gives -1 month and 3 days.
    return new Interval( -years, -monthes, -days, -hours, -minutes, -seconds );
  }
}
