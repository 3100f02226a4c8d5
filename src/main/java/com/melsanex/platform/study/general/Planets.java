package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Planets: the heliocentric longitude, in degrees, of each planet at the start of each bar, from
 * the mean orbital elements at J2000 and their rates per century (the Keplerian elements for
 * approximate positions), with the equation of the centre; the orbits' inclinations are left out.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PLANETS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PLANETS",
    label="LBL_PLANETS",
    desc="DESC_PLANETS",
    studyOverlay=true)
public class Planets extends StudyBase
{
  enum Values { MERCURY, VENUS, EARTH, MARS, JUPITER, SATURN, URANUS, NEPTUNE }

  /** Per planet: mean longitude and its rate per century, longitude of perihelion and its rate, eccentricity. */
  final static double[][] ELEMENTS = {
    { 252.25032350, 149472.67411175, 77.45779628, 0.16047689, 0.20563593 },
    { 181.97909950, 58517.81538729, 131.60246718, 0.00268329, 0.00677672 },
    { 100.46457166, 35999.37244981, 102.93768193, 0.32327364, 0.01671123 },
    { -4.55343205, 19140.30268499, -23.94362959, 0.44441088, 0.09339410 },
    { 34.39644051, 3034.74612775, 14.72847983, 0.21252668, 0.04838624 },
    { 49.95424423, 1222.49362201, 92.59887831, -0.41897216, 0.05386179 },
    { 313.23810451, 428.48202785, 170.95427630, 0.40805281, 0.04725744 },
    { -55.12002969, 218.45945325, 44.96476227, -0.32241464, 0.00859048 } };

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    for(Values planet : Values.values()) line(planet, planet.name());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    for(Values planet : Values.values())
      series.setDouble(index, planet, longitude(planet.ordinal(), series.getStartTime(index)));
    series.setComplete(index);
  }

  /** The heliocentric longitude (0 to 360 degrees) of the planet at the time (epoch millis). */
  static double longitude(int planet, long time)
  {
    double[] e = ELEMENTS[planet];
    double t = (time / 86400000.0 + 2440587.5 - 2451545.0) / 36525;
    double l = e[0] + e[1] * t, m = Math.toRadians(l - (e[2] + e[3] * t)), ecc = e[4];
    double centre = (2 * ecc - Math.pow(ecc, 3) / 4) * Math.sin(m) + 1.25 * ecc * ecc * Math.sin(2 * m) + 13.0 / 12 * Math.pow(ecc, 3) * Math.sin(3 * m);
    double lon = (l + Math.toDegrees(centre)) % 360;
    return lon < 0 ? lon + 360 : lon;
  }
}
