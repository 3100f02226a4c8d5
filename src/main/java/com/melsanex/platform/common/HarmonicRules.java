package com.melsanex.platform.common;

/**
 * The harmonic pattern rules a leg is scored against, named leg_ratio(s)_reference leg: AB_618_XA
 * is the AB leg retracing 0.618 of XA, CD_127_161 style names give a range.
 */
public enum HarmonicRules
{
  AB_382_618_XA, AB_382_XA, AB_38_786_XA, AB_50_XA, AB_618_XA, AB_786_XA, AB_886_XA, BC_113_161_AB,
  BC_382_AB, BC_886_AB, CD_100_180_BC, CD_113_XA, CD_127_BC, CD_127_XA, CD_150_280_BC, CD_161_224_BC,
  CD_161_BC, CD_161_XA, CD_180_380_BC, CD_200_BC, CD_210_380_BC, CD_224_BC, CD_250_380_BC, CD_261_BC,
  CD_314_BC, CD_361_BC, CD_786_XA, CD_786_XC, CD_886_XA, D_886_113_XA, XC_127_141_XA;
}
