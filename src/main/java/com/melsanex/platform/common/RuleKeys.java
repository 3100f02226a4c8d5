/*
 * Declares the message keys for the wave and pattern rules as constants of one interface, each
 * built from a key string and the shared bundle base name rb. A class that implements RuleKeys, or
 * names RuleKeys.X, gets the same key instances, so all rule code shares them. The comment markers
 * only group the keys for reading and change nothing in how they are built. Adding a rule means
 * adding one field here and one matching entry in the bundle that rb names.
 */
package com.melsanex.platform.common;

import com.melsanex.common.MessageKey;

/**
 * Holds only constants, so implementing this interface just gives a class unqualified access to
 * the keys. Every field here is implicitly public, static and final, and is created once when the
 * interface is first initialized.
 */
public interface RuleKeys {
  /**
   * This is the base name of the resource bundle for every key below. Moving or renaming the
   * properties file means changing only this string, but every key must then exist in the new
   * bundle.
   */
  String rb = "com.melsanex.platform.common.nls.rules";

/**
 * Each key is looked up by its string argument, not by the field name. Renaming a field is
 * therefore safe for lookup, but changing the string needs a matching bundle entry, or the text
 * will not be found.
 */
MessageKey  SP_IGNORED = new MessageKey("SP_IGNORED", rb);
/**
 * In this block and throughout the file, the string passed to each MessageKey is spelled exactly
 * like its field name. Keeping that match lets a maintainer find a key's bundle entry by searching
 * for the field name.
 */
MessageKey  WAVE_STRENGTH = new MessageKey("WAVE_STRENGTH", rb); 
MessageKey  WAVE_OVERLAP = new MessageKey("WAVE_OVERLAP", rb);
MessageKey  NO_SUBWAVE = new MessageKey("NO_SUBWAVE", rb); 
MessageKey  STRONG_SUBWAVE = new MessageKey("STRONG_SUBWAVE", rb);
MessageKey  NORMAL_SUBWAVE = new MessageKey("NORMAL_SUBWAVE", rb); 
MessageKey  WEAK_SUBWAVE = new MessageKey("WEAK_SUBWAVE", rb); 


//W1
MessageKey  W1_GT_X = new MessageKey("W1_GT_X", rb);
/**
 * W1_GT_X and W1_LT_X differ only by GT and LT, both in the field name and in the string. A copy
 * slip that hands one field the other's string would still compile and resolve, but to the wrong
 * text, so check both sides when editing.
 */
MessageKey  W1_LT_X = new MessageKey("W1_LT_X", rb);
MessageKey  W1_LT_10 = new MessageKey("W1_LT_10", rb);
MessageKey  W1_GT_15 = new MessageKey("W1_GT_15", rb);
MessageKey  W1_GT_60 = new MessageKey("W1_GT_60", rb);
MessageKey  W1_618_W35 = new MessageKey("W1_618_W35", rb);

//W2
MessageKey  W2_LT_X = new MessageKey("W2_LT_X", rb);
/**
 * The W2 block holds three kinds of key: ones with a number suffix, a run of GTE keys whose
 * numbers rise by ten (W2_GTE_50_W1 to W2_GTE_80_W1), and ones ending in X. Each kind is an
 * independent constant, so adding a step to the run needs its own field and bundle entry.
 */
MessageKey  W2_LT_20 = new MessageKey("W2_LT_20", rb);
MessageKey  W2_25_90_W1 = new MessageKey("W2_25_90_W1", rb);
MessageKey  W2_618 = new MessageKey("W2_618", rb);
MessageKey  W2_786 = new MessageKey("W2_786", rb);
MessageKey  W2_COMPLETE_X = new MessageKey("W2_COMPLETE_X", rb);
MessageKey  W2_RETRACE_X = new MessageKey("W2_RETRACE_X", rb);
MessageKey  W2_GTE_50_W1 = new MessageKey("W2_GTE_50_W1", rb);
MessageKey  W2_GTE_60_W1 = new MessageKey("W2_GTE_60_W1", rb);
MessageKey  W2_GTE_70_W1 = new MessageKey("W2_GTE_70_W1", rb);
MessageKey  W2_GTE_80_W1 = new MessageKey("W2_GTE_80_W1", rb);
MessageKey  W2_IGNORE_SPX = new MessageKey("W2_IGNORE_SPX", rb);
MessageKey  W2_INC_LT_X = new MessageKey("W2_INC_LT_X", rb);

//W3
MessageKey  W3_LT_X = new MessageKey("W3_LT_X", rb);
/**
 * W3_GT_X and W3_GT_X_W1 are distinct keys with distinct strings despite the shared start.
 * Likewise W3_LT_X and W3_LT_20 are separate entries, not one key with a parameter.
 */
MessageKey  W3_GT_X = new MessageKey("W3_GT_X", rb);
MessageKey  W3_LT_20 = new MessageKey("W3_LT_20", rb);
MessageKey  W3_EQ_W1 = new MessageKey("W3_EQ_W1", rb);
MessageKey  W3_161_W1 = new MessageKey("W3_161_W1", rb);
MessageKey  W3_261_W1 = new MessageKey("W3_261_W1", rb);
MessageKey  W3_SHORTEST = new MessageKey("W3_SHORTEST", rb);
MessageKey  W3_LONGEST = new MessageKey("W3_LONGEST", rb);
MessageKey  W3_TIME_GT_X = new MessageKey("W3_TIME_GT_X", rb);
MessageKey  W3_COMPLETE_X = new MessageKey("W3_COMPLETE_X", rb);
MessageKey  W3_RETRACE_X = new MessageKey("W3_RETRACE_X", rb);
MessageKey  W3_INC_W2_X = new MessageKey("W3_INC_W2_X", rb);
MessageKey  W3_PROJ_BEYOND_W5 = new MessageKey("W3_PROJ_BEYOND_W5", rb);
MessageKey  W3_LTE_X_W5 = new MessageKey("W3_LTE_X_W5", rb);
MessageKey  W3_IGNORE_SPX = new MessageKey("W3_IGNORE_SPX", rb);
MessageKey  W3_GT_X_W1 = new MessageKey("W3_GT_X_W1", rb);

//W4
MessageKey  W4_LT_X = new MessageKey("W4_LT_X", rb);
/**
 * W4T_LT_X_W2 and W5T_LT_X sit inside this W4 block. Because the markers only group lines, the
 * block a key sits in has no effect on which bundle entry it reads.
 */
MessageKey  W4_LT_5 = new MessageKey("W4_LT_5", rb);
MessageKey  W4_23_W3 = new MessageKey("W4_23_W3", rb);
MessageKey  W4_38_W3 = new MessageKey("W4_38_W3", rb);
MessageKey  W4_618_W2 = new MessageKey("W4_618_W2", rb);
MessageKey  W4_EQ_W2 = new MessageKey("W4_EQ_W2", rb);
MessageKey  W4_GT_60 = new MessageKey("W4_GT_60", rb);
MessageKey  W4_15_50 = new MessageKey("W4_15_50", rb);
MessageKey  W4_IN_W1 = new MessageKey("W4_IN_W1", rb);
MessageKey  W4_GT_225_W2 = new MessageKey("W4_GT_225_W2", rb);
MessageKey  W4_GT_300_W2 = new MessageKey("W4_GT_300_W2", rb);
MessageKey  W4T_LT_X_W2 = new MessageKey("W4T_LT_X_W2", rb);
MessageKey  W5T_LT_X = new MessageKey("W5T_LT_X", rb);
MessageKey  W4_COMPLETE_X = new MessageKey("W4_COMPLETE_X", rb);
MessageKey  W4_RETRACE_X = new MessageKey("W4_RETRACE_X", rb);
MessageKey  W4_INC_W3_X = new MessageKey("W4_INC_W3_X", rb);
MessageKey  W4_IGNORE_SPX = new MessageKey("W4_IGNORE_SPX", rb);
MessageKey  W4_VS_W3_X = new MessageKey("W4_VS_W3_X", rb);

	//W5
MessageKey  W5_LT_X = new MessageKey("W5_LT_X", rb);
/**
 * With twenty keys, the W5 block is the largest. Several names end in W1_W3 or W4 and differ only
 * in their number, so W5_161_W1_W3, W5_100_W1_W3 and W5_261_W1_W3 each need their own entry.
 */
MessageKey  W5_LT_10 = new MessageKey("W5_LT_10", rb);
MessageKey  W5_EQ_W1 = new MessageKey("W5_EQ_W1", rb);
MessageKey  W5_161_W1 = new MessageKey("W5_161_W1", rb);
MessageKey  W5_618_W1 = new MessageKey("W5_618_W1", rb);
MessageKey  W5_161_W4 = new MessageKey("W5_161_W4", rb);
MessageKey  W5_261_W4 = new MessageKey("W5_261_W4", rb);
MessageKey  W5_100_W4 = new MessageKey("W5_100_W4", rb);
MessageKey  W5_618_W3 = new MessageKey("W5_618_W3", rb);
MessageKey  W5_100_W3 = new MessageKey("W5_100_W3", rb);
MessageKey  W5_161_W1_W3 = new MessageKey("W5_161_W1_W3", rb);
MessageKey  W5_100_W1_W3 = new MessageKey("W5_100_W1_W3", rb);
MessageKey  W5_261_W1_W3 = new MessageKey("W5_261_W1_W3", rb);
MessageKey  W5_GT_X = new MessageKey("W5_GT_X", rb);
MessageKey  W5_IGNORE_SPX = new MessageKey("W5_IGNORE_SPX", rb);
MessageKey  W5_GT_X_W3 = new MessageKey("W5_GT_X_W3", rb);
MessageKey  W5_TIME_GT_X = new MessageKey("W5_TIME_GT_X", rb);
MessageKey  W5_COMPLETE_X = new MessageKey("W5_COMPLETE_X", rb);
MessageKey  W5_RETRACE_X = new MessageKey("W5_RETRACE_X", rb);
MessageKey  W5_INC_W4_X = new MessageKey("W5_INC_W4_X", rb);

//Wave A
MessageKey  WA_LT_X = new MessageKey("WA_LT_X", rb);
/**
 * The Wave A keys use the WA prefix, which the Wave B and Wave C keys below also use as a suffix
 * (WB_382_WA, WC_618_WA). That shared text does not link the keys in any way.
 */
MessageKey  WA_LT_20 = new MessageKey("WA_LT_20", rb);
MessageKey  WA_GT_200 = new MessageKey("WA_GT_200", rb);
MessageKey  WA_GT_280 = new MessageKey("WA_GT_280", rb);
MessageKey  WA_GT_400 = new MessageKey("WA_GT_400", rb);

//Wave B
MessageKey  WB_LT_X_WA = new MessageKey("WB_LT_X_WA", rb);
/**
 * WB_LT_X_WA here and WB_LT_X_A under Other rules are two separate constants with two separate
 * strings. Renaming one of them does not affect the other.
 */
MessageKey  WB_LT_X_TOTAL = new MessageKey("WB_LT_X_TOTAL", rb);
MessageKey  WB_382_WA = new MessageKey("WB_382_WA", rb);
MessageKey  WB_5_WA = new MessageKey("WB_5_WA", rb);
MessageKey  WB_618_WA = new MessageKey("WB_618_WA", rb);
MessageKey  WB_786_WA = new MessageKey("WB_786_WA", rb);
MessageKey  WB_38_79_WA = new MessageKey("WB_38_79_WA", rb);
MessageKey  WB_GTE_50_WA = new MessageKey("WB_GTE_50_WA", rb);
MessageKey  WB_GTE_75_WA = new MessageKey("WB_GTE_75_WA", rb);
MessageKey  WB_GTE_90_WA = new MessageKey("WB_GTE_90_WA", rb);
MessageKey  WB_GTE_110_WA = new MessageKey("WB_GTE_110_WA", rb);
MessageKey  WB_RETRACE_X = new MessageKey("WB_RETRACE_X", rb);
MessageKey  WB_IGNORE_SPX = new MessageKey("WB_IGNORE_SPX", rb);
MessageKey  WB_INC_LT_X = new MessageKey("WB_INC_LT_X", rb);
MessageKey  WB_100_WA = new MessageKey("WB_100_WA", rb);
MessageKey  WB_138_WA = new MessageKey("WB_138_WA", rb);
MessageKey  WB_100_138_WA = new MessageKey("WB_100_138_WA", rb);
MessageKey  WB_LT_90_WA = new MessageKey("WB_LT_90_WA", rb);

//Wave C
MessageKey  WC_LT_X = new MessageKey("WC_LT_X", rb);
/**
 * WC_618_WA here and WC_618_A under Other rules are distinct keys. WC_LT_X also differs from
 * WC_LT_X_A and WC_LT_X_B further down, so pick the exact field the rule needs.
 */
MessageKey  WC_GT_X = new MessageKey("WC_GT_X", rb);
MessageKey  WC_618_WA = new MessageKey("WC_618_WA", rb);
MessageKey  WC_100_WA = new MessageKey("WC_100_WA", rb);
MessageKey  WC_161_WA = new MessageKey("WC_161_WA", rb);
MessageKey  WC_261_WA = new MessageKey("WC_261_WA", rb);
MessageKey  WC_100_WB = new MessageKey("WC_100_WB", rb);
MessageKey  WC_161_WB = new MessageKey("WC_161_WB", rb);
MessageKey  WC_261_WB = new MessageKey("WC_261_WB", rb);
MessageKey  WC_LT_WA = new MessageKey("WC_LT_WA", rb);
MessageKey  WC_GT_175 = new MessageKey("WC_GT_175", rb);
MessageKey  WC_GT_220 = new MessageKey("WC_GT_220", rb);
MessageKey  WC_COMPLETE_X = new MessageKey("WC_COMPLETE_X", rb);
MessageKey  WC_INC_WB_X = new MessageKey("WC_INC_WB_X", rb);
MessageKey  WC_RETRACE_X = new MessageKey("WC_RETRACE_X", rb);
MessageKey  WC_IGNORE_SPX = new MessageKey("WC_IGNORE_SPX", rb);

// Other rules
MessageKey  W1_GT_85 = new MessageKey("W1_GT_85", rb);
/**
 * This block reuses the W1, W2, W4 and W5 prefixes from the blocks above without clashing. For
 * example, W2_618 and W2_618_W1 are two constants, and W4_618_W2 and W4_618_W3 are two more.
 */
MessageKey  W5_GT_65 = new MessageKey("W5_GT_65", rb);
MessageKey  W2_GT_50_W1 = new MessageKey("W2_GT_50_W1", rb);
MessageKey  W2_66_81_W1 = new MessageKey("W2_66_81_W1", rb);
MessageKey  W2_618_W1 = new MessageKey("W2_618_W1", rb);
MessageKey  W4_GT_50_W3 = new MessageKey("W4_GT_50_W3", rb);
MessageKey  W4_GT_90_W3 = new MessageKey("W4_GT_90_W3", rb);
MessageKey  W4_66_81_W3 = new MessageKey("W4_66_81_W3", rb);
MessageKey  W4_618_W3 = new MessageKey("W4_618_W3", rb);
/**
 * The WX, WX2, WY and WZ keys come in pairs ending in 618_W and 100_W. Each pair member is its own
 * constant, so adding a letter needs two new fields and two bundle entries.
 */
MessageKey  WX_618_W = new MessageKey("WX_618_W", rb);
MessageKey  WX_100_W = new MessageKey("WX_100_W", rb);
MessageKey  WX2_618_W = new MessageKey("WX2_618_W", rb);
MessageKey  WX2_100_W = new MessageKey("WX2_100_W", rb);
MessageKey  WY_618_W = new MessageKey("WY_618_W", rb);
MessageKey  WY_100_W = new MessageKey("WY_100_W", rb);
MessageKey  WZ_618_W = new MessageKey("WZ_618_W", rb);
MessageKey  WZ_100_W = new MessageKey("WZ_100_W", rb);
MessageKey  WC_618_A = new MessageKey("WC_618_A", rb);
MessageKey  WD_618_B = new MessageKey("WD_618_B", rb);
MessageKey  WE_618_C = new MessageKey("WE_618_C", rb);
/**
 * WD and WE appear as key prefixes only in this block. Their LT_X, GTE_50 and GT_X keys run in the
 * same letter order as the WB and WC ones beside them.
 */
MessageKey  WB_LT_X_A = new MessageKey("WB_LT_X_A", rb);
MessageKey  WC_LT_X_B = new MessageKey("WC_LT_X_B", rb);
MessageKey  WD_LT_X_C = new MessageKey("WD_LT_X_C", rb);
MessageKey  WE_LT_X_D = new MessageKey("WE_LT_X_D", rb);
MessageKey  WC_LT_X_A = new MessageKey("WC_LT_X_A", rb);
MessageKey  WD_LT_X_B = new MessageKey("WD_LT_X_B", rb);
MessageKey  WE_LT_X_C = new MessageKey("WE_LT_X_C", rb);
MessageKey  WB_GTE_50_A = new MessageKey("WB_GTE_50_A", rb);
MessageKey  WC_GTE_50_B = new MessageKey("WC_GTE_50_B", rb);
MessageKey  WD_GTE_50_C = new MessageKey("WD_GTE_50_C", rb);
MessageKey  WE_GTE_50_D = new MessageKey("WE_GTE_50_D", rb);
MessageKey  WB_GT_X_A = new MessageKey("WB_GT_X_A", rb);
MessageKey  WC_GT_X_B = new MessageKey("WC_GT_X_B", rb);
MessageKey  WD_GT_X_C = new MessageKey("WD_GT_X_C", rb);
MessageKey  WE_GT_X_D = new MessageKey("WE_GT_X_D", rb);
MessageKey  WD_RETRACE_X = new MessageKey("WD_RETRACE_X", rb);
MessageKey  WD_IGNORE_SPX = new MessageKey("WD_IGNORE_SPX", rb);
MessageKey  WE_RETRACE_X = new MessageKey("WE_RETRACE_X", rb);
MessageKey  WE_IGNORE_SPX = new MessageKey("WE_IGNORE_SPX", rb);

// Diagonals

MessageKey  BC_618_AB = new MessageKey("BC_618_AB", rb);
/**
 * D_RETRACE_X starts with a single letter, unlike the two-letter BC and CD keys around it. It is
 * still an ordinary key in the same bundle.
 */
MessageKey  BC_786_AB = new MessageKey("BC_786_AB", rb);
MessageKey  BC_60_80_AB = new MessageKey("BC_60_80_AB", rb);
MessageKey  BC_40_90_AB = new MessageKey("BC_40_90_AB", rb);
MessageKey  CD_127_BC = new MessageKey("CD_127_BC", rb);
MessageKey  CD_161_BC = new MessageKey("CD_161_BC", rb);
MessageKey  CD_110_180_BC = new MessageKey("CD_110_180_BC", rb);
MessageKey  CD_100_AB = new MessageKey("CD_100_AB", rb);
MessageKey  CD_127_AB = new MessageKey("CD_127_AB", rb);
MessageKey  CD_161_AB = new MessageKey("CD_161_AB", rb);
MessageKey  D_RETRACE_X = new MessageKey("D_RETRACE_X", rb);

/**
 * This block continues the diagonal keys above with no separate marker. Like every key here, it
 * relies on the same bundle name.
 */
MessageKey  AB_618_XA = new MessageKey("AB_618_XA", rb);
/**
 * BC_382_AB and BC_886_AB sit here, while BC_618_AB and BC_786_AB sit in the block above. Lookup
 * depends only on the string, not on which block a key is in.
 */
MessageKey  AB_55_70_XA = new MessageKey("AB_55_70_XA", rb);
MessageKey  BC_382_AB = new MessageKey("BC_382_AB", rb);
MessageKey  BC_886_AB = new MessageKey("BC_886_AB", rb);
MessageKey  BC_30_100_AB = new MessageKey("BC_30_100_AB", rb);
MessageKey  CD_100_180_BC = new MessageKey("CD_100_180_BC", rb);
MessageKey  CD_786_XA = new MessageKey("CD_786_XA", rb);
MessageKey  AB_33_55_XA = new MessageKey("AB_33_55_XA", rb);
MessageKey  AB_382_XA = new MessageKey("AB_382_XA", rb);
MessageKey  AB_50_XA = new MessageKey("AB_50_XA", rb);
MessageKey  CD_261_BC = new MessageKey("CD_261_BC", rb);
MessageKey  CD_150_280_BC = new MessageKey("CD_150_280_BC", rb);
MessageKey  CD_886_XA = new MessageKey("CD_886_XA", rb);
MessageKey  AB_33_70_XA = new MessageKey("AB_33_70_XA", rb);

	//Diagonal Invert
MessageKey  CD_224_BC = new MessageKey("CD_224_BC", rb);
/**
 * Most keys in this block measure CD against BC or XA, and AB against XA. Note that CD_161_XA here
 * differs from CD_161_BC and CD_161_AB above.
 */
MessageKey  CD_314_BC = new MessageKey("CD_314_BC", rb);
MessageKey  CD_361_BC = new MessageKey("CD_361_BC", rb);
MessageKey  CD_161_XA = new MessageKey("CD_161_XA", rb);
MessageKey  CD_210_380_BC = new MessageKey("CD_210_380_BC", rb);
MessageKey  AB_33_45_XA = new MessageKey("AB_33_45_XA", rb);
MessageKey  CD_113_XA = new MessageKey("CD_113_XA", rb);
MessageKey  CD_200_BC = new MessageKey("CD_200_BC", rb);
MessageKey  CD_180_380_BC = new MessageKey("CD_180_380_BC", rb);
MessageKey  AB_886_XA = new MessageKey("AB_886_XA", rb);
MessageKey  AB_80_95_XA = new MessageKey("AB_80_95_XA", rb);
MessageKey  CD_250_380_BC = new MessageKey("CD_250_380_BC", rb);
MessageKey  AB_70_85_XA = new MessageKey("AB_70_85_XA", rb);
MessageKey  AB_786_XA = new MessageKey("AB_786_XA", rb);
MessageKey  CD_127_XA = new MessageKey("CD_127_XA", rb);

	//Flat Corrections
MessageKey  BC_113_161_AB = new MessageKey("BC_113_161_AB", rb);
/**
 * This flat-corrections block has three keys. D_886_113_XA starts with a single letter, like
 * D_RETRACE_X.
 */
MessageKey  D_886_113_XA = new MessageKey("D_886_113_XA", rb);
MessageKey  CD_161_224_BC = new MessageKey("CD_161_224_BC", rb);

	//Triangles
MessageKey  AB_38_786_XA = new MessageKey("AB_38_786_XA", rb);
/**
 * The two triangle keys differ only in their numbers, AB_38_786_XA and AB_382_618_XA, so a digit
 * slip picks the wrong entry.
 */
MessageKey  AB_382_618_XA = new MessageKey("AB_382_618_XA", rb);

	//Double Three
MessageKey  XC_127_141_XA = new MessageKey("XC_127_141_XA", rb);
/**
 * CD_786_XC is measured against XC, whereas CD_786_XA is a separate key declared earlier.
 */
MessageKey  CD_786_XC = new MessageKey("CD_786_XC", rb);

/**
 * These trailing keys sit outside any labelled group but are otherwise the same as the rest. Each
 * still needs a matching entry in the bundle named by rb.
 */
MessageKey  AB_105_180_XA = new MessageKey("AB_105_180_XA", rb);
/**
 * CD_GT_X_BC at the end of this block is the only CD key here whose name has an X in place of a
 * number.
 */
MessageKey  AB_113_XA = new MessageKey("AB_113_XA", rb);
MessageKey  AB_161_XA = new MessageKey("AB_161_XA", rb);
MessageKey  BC_161_AB = new MessageKey("BC_161_AB", rb);
MessageKey  BC_224_AB = new MessageKey("BC_224_AB", rb);
MessageKey  BC_150_240_AB = new MessageKey("BC_150_240_AB", rb);
MessageKey  CD_50_BC = new MessageKey("CD_50_BC", rb);
MessageKey  CD_40_60_BC = new MessageKey("CD_40_60_BC", rb);
MessageKey  CD_GT_X_BC = new MessageKey("CD_GT_X_BC", rb);

}
