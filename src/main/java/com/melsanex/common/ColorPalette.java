/*
 * Defines a fixed table of named java.awt.Color constants, each built from red, green and blue
 * components written as hexadecimal bytes. Interface fields are implicitly public, static and
 * final, so each constant is created once when the interface is initialized and is then shared by
 * every class that reads or implements it. The interface has no methods: code uses the palette
 * either by implementing it or by naming a constant such as ColorPalette.SALMON. Every component
 * lies between 0x00 and 0xFF, so no constructor call here can throw the out-of-range
 * IllegalArgumentException of Color.
 */
package com.melsanex.common;

import java.awt.Color;

/**
 * Contains a set of named colors.
 */
public interface ColorPalette
{
    /**
     * The three-int Color constructor leaves alpha at 255, so every constant is fully opaque. Here
     * 0xCD, 0x5C, 0x5C are 205, 92, 92, and getRGB returns 0xFFCD5C5C, with the alpha byte on top.
     */
    final Color INDIAN_RED              = new Color(0xCD, 0x5C, 0x5C);
    final Color LIGHT_CORAL             = new Color(0xF0, 0x80, 0x80);
    final Color SALMON                    = new Color(0xFA, 0x80, 0x72);
    final Color DARK_SALMON             = new Color(0xE9, 0x96, 0x7A);
    final Color LIGHT_SALMON            = new Color(0xFF, 0xA0, 0x7A);
    final Color CRIMSON                 = new Color(0xDC, 0x14, 0x3C);
    /**
     * Full red with zero green and blue gives the same components as java.awt.Color.RED, but it is
     * a separate object, so compare colors with equals rather than ==.
     */
    final Color RED                     = new Color(0xFF, 0x00, 0x00);
    final Color FIRE_BRICK                = new Color(0xB2, 0x22, 0x22);
    final Color DARK_RED                = new Color(0x8B, 0x00, 0x00);
    final Color PINK                    = new Color(0xFF, 0xC0, 0xCB);
    final Color LIGHT_PINK                = new Color(0xFF, 0xB6, 0xC1);
    final Color HOT_PINK                = new Color(0xFF, 0x69, 0xB4);
    final Color DEEP_PINK                = new Color(0xFF, 0x14, 0x93);
    final Color MEDIUM_VIOLET_RED       = new Color(0xC7, 0x15, 0x85);
    final Color PALE_VIOLET_RED           = new Color(0xDB, 0x70, 0x93);
    final Color CORAL                    = new Color(0xFF, 0x7F, 0x50);
    final Color TOMATO                     = new Color(0xFF, 0x63, 0x47);
    final Color ORANGE_RED                = new Color(0xFF, 0x45, 0x00);
    final Color DARK_ORANGE             = new Color(0xFF, 0x8C, 0x00);
    /**
     * Full red, green at 0xA5 (165) and no blue. Lowering green further gives DARK_ORANGE at 0x8C
     * (140) and ORANGE_RED at 0x45 (69).
     */
    final Color ORANGE                    = new Color(0xFF, 0xA5, 0x00);
    final Color GOLD                     = new Color(0xFF, 0xD7, 0x00);
    /**
     * Full red and full green with no blue mix additively to yellow.
     */
    final Color YELLOW                    = new Color(0xFF, 0xFF, 0x00);
    /**
     * Light tints keep all three components high. LIGHT_YELLOW differs from YELLOW only by raising
     * blue from 0x00 to 0xE0 (224).
     */
    final Color LIGHT_YELLOW            = new Color(0xFF, 0xFF, 0xE0);
    final Color LEMON_CHIFFON           = new Color(0xFF, 0xFA, 0xCD);
    final Color LIGHT_GOLDENROD_YELLOW  = new Color(0xFA, 0xFA, 0xD2);
    final Color PAPAYA_WHIP              = new Color(0xFF, 0xEF, 0xD5);
    final Color MOCCASIN                = new Color(0xFF, 0xE4, 0xB5);
    final Color PEACH_PUFF                = new Color(0xFF, 0xDA, 0xB9);
    final Color PALE_GOLDENROD          = new Color(0xEE, 0xE8, 0xAA);
    final Color KHAKI                     = new Color(0xF0, 0xE6, 0x8C);
    final Color DARK_KHAKI              = new Color(0xBD, 0xB7, 0x6B);
    final Color LAVENDER                = new Color(0xE6, 0xE6, 0xFA);
    final Color THISTLE                 = new Color(0xD8, 0xBF, 0xD8);
    final Color PLUM                    = new Color(0xDD, 0xA0, 0xDD);
    final Color VIOLET                  = new Color(0xEE, 0x82, 0xEE);
    final Color ORCHID                    = new Color(0xDA, 0x70, 0xD6);
    final Color FUCHSIA                 = new Color(0xFF, 0x00, 0xFF);
    /**
     * MAGENTA has exactly the same components as FUCHSIA, so equals treats the two as one color
     * while == sees two distinct objects.
     */
    final Color MAGENTA                 = new Color(0xFF, 0x00, 0xFF);
    final Color MEDIUM_ORCHID           = new Color(0xBA, 0x55, 0xD3);
    final Color MEDIUM_PURPLE           = new Color(0x93, 0x70, 0xDB);
    final Color AMETHYST                = new Color(0x99, 0x66, 0xCC);
    final Color BLUE_VIOLET             = new Color(0x8A, 0x2B, 0xE2);
    final Color DARK_VIOLET             = new Color(0x94, 0x00, 0xD3);
    final Color DARK_ORCHID             = new Color(0x99, 0x32, 0xCC);
    final Color DARK_MAGENTA            = new Color(0x8B, 0x00, 0x8B);
    /**
     * Red and blue at 0x80 (128) with no green is the half-strength form of MAGENTA's full red and
     * blue.
     */
    final Color PURPLE                  = new Color(0x80, 0x00, 0x80);
    final Color INDIGO                  = new Color(0x4B, 0x00, 0x82);
    final Color SLATE_BLUE                = new Color(0x6A, 0x5A, 0xCD);
    final Color DARK_SLATE_BLUE         = new Color(0x48, 0x3D, 0x8B);
    final Color MEDIUM_SLATE_BLUE       = new Color(0x7B, 0x68, 0xEE);
    final Color GREEN_YELLOW            = new Color(0xAD, 0xFF, 0x2F);
    final Color CHARTREUSE                = new Color(0x7F, 0xFF, 0x00);
    final Color LAWN_GREEN              = new Color(0x7C, 0xFC, 0x00);
    /**
     * LIME carries the full green byte 0xFF (255), while GREEN below uses 0x80 (128), so GREEN is
     * the darker of the two.
     */
    final Color LIME                    = new Color(0x00, 0xFF, 0x00);
    final Color LIME_GREEN              = new Color(0x32, 0xCD, 0x32);
    final Color PALE_GREEN              = new Color(0x98, 0xFB, 0x98);
    final Color LIGHT_GREEN             = new Color(0x90, 0xEE, 0x90);
    final Color MEDIUM_SPRING_GREEN     = new Color(0x00, 0xFA, 0x9A);
    final Color SPRING_GREEN              = new Color(0x00, 0xFF, 0x7F);
    final Color MEDIUM_SEA_GREEN        = new Color(0x3C, 0xB3, 0x71);
    final Color SEA_GREEN                 = new Color(0x2E, 0x8B, 0x57);
    final Color FOREST_GREEN            = new Color(0x22, 0x8B, 0x22);
    final Color GREEN                   = new Color(0x00, 0x80, 0x00);
    final Color DARK_GREEN              = new Color(0x00, 0x64, 0x00);
    final Color YELLOW_GREEN            = new Color(0x9A, 0xCD, 0x32);
    final Color OLIVE_DRAB              = new Color(0x6B, 0x8E, 0x23);
    final Color OLIVE                   = new Color(0x80, 0x80, 0x00);
    final Color DARK_OLIVE_GREEN        = new Color(0x55, 0x6B, 0x2F);
    final Color MEDIUM_AQUAMARINE       = new Color(0x66, 0xCD, 0xAA);
    final Color DARK_SEA_GREEN          = new Color(0x8F, 0xBC, 0x8F);
    final Color LIGHT_SEA_GREEN         = new Color(0x20, 0xB2, 0xAA);
    final Color DARK_CYAN               = new Color(0x00, 0x8B, 0x8B);
    final Color TEAL                    = new Color(0x00, 0x80, 0x80);
    final Color AQUA                    = new Color(0x00, 0xFF, 0xFF);
    /**
     * CYAN repeats AQUA's components exactly, and the two compare equal under equals.
     */
    final Color CYAN                    = new Color(0x00, 0xFF, 0xFF);
    final Color LIGHT_CYAN              = new Color(0xE0, 0xFF, 0xFF);
    final Color PALE_TURQUOISE          = new Color(0xAF, 0xEE, 0xEE);
    final Color AQUAMARINE              = new Color(0x7F, 0xFF, 0xD4);
    final Color TURQUOISE               = new Color(0x40, 0xE0, 0xD0);
    final Color MEDIUM_TURQUOISE        = new Color(0x48, 0xD1, 0xCC);
    final Color DARK_TURQUOISE          = new Color(0x00, 0xCE, 0xD1);
    final Color CADET_BLUE              = new Color(0x5F, 0x9E, 0xA0);
    final Color STEEL_BLUE              = new Color(0x46, 0x82, 0xB4);
    final Color LIGHT_STEEL_BLUE        = new Color(0xB0, 0xC4, 0xDE);
    final Color POWDER_BLUE             = new Color(0xB0, 0xE0, 0xE6);
    final Color LIGHT_BLUE              = new Color(0xAD, 0xD8, 0xE6);
    final Color SKY_BLUE                = new Color(0x87, 0xCE, 0xEB);
    final Color LIGHT_SKY_BLUE          = new Color(0x87, 0xCE, 0xFA);
    final Color DEEP_SKY_BLUE           = new Color(0x00, 0xBF, 0xFF);
    final Color DODGER_BLUE             = new Color(0x1E, 0x90, 0xFF);
    final Color CORNFLOWER_BLUE         = new Color(0x64, 0x95, 0xED);
    final Color ROYAL_BLUE              = new Color(0x41, 0x69, 0xE1);
    /**
     * Only blue is set, and it steps down through the next lines: BLUE 0xFF (255), MEDIUM_BLUE
     * 0xCD (205), DARK_BLUE 0x8B (139) and NAVY 0x80 (128).
     */
    final Color BLUE                    = new Color(0x00, 0x00, 0xFF);
    final Color MEDIUM_BLUE             = new Color(0x00, 0x00, 0xCD);
    final Color DARK_BLUE               = new Color(0x00, 0x00, 0x8B);
    final Color NAVY                    = new Color(0x00, 0x00, 0x80);
    final Color MIDNIGHT_BLUE           = new Color(0x19, 0x19, 0x70);
    final Color CORNSILK                = new Color(0xFF, 0xF8, 0xDC);
    final Color BLANCHED_ALMOND         = new Color(0xFF, 0xEB, 0xCD);
    final Color BISQUE                  = new Color(0xFF, 0xE4, 0xC4);
    final Color NAVAJO_WHITE            = new Color(0xFF, 0xDE, 0xAD);
    final Color WHEAT                    = new Color(0xF5, 0xDE, 0xB3);
    final Color BURLY_WOOD              = new Color(0xDE, 0xB8, 0x87);
    final Color TAN                     = new Color(0xD2, 0xB4, 0x8C);
    final Color ROSY_BROWN              = new Color(0xBC, 0x8F, 0x8F);
    final Color SANDY_BROWN             = new Color(0xF4, 0xA4, 0x60);
    final Color GOLDENROD                = new Color(0xDA, 0xA5, 0x20);
    final Color DARK_GOLDENROD          = new Color(0xB8, 0x86, 0x0B);
    final Color PERU                     = new Color(0xCD, 0x85, 0x3F);
    final Color CHOCOLATE                = new Color(0xD2, 0x69, 0x1E);
    final Color SADDLE_BROWN            = new Color(0x8B, 0x45, 0x13);
    final Color SIENNA                    = new Color(0xA0, 0x52, 0x2D);
    final Color BROWN                    = new Color(0xA5, 0x2A, 0x2A);
    final Color MAROON                    = new Color(0x80, 0x00, 0x00);
    /**
     * All components at 0xFF, the brightest value the table can hold. The near-whites that follow
     * each lower one or two components slightly, e.g. SNOW drops green and blue to 0xFA (250).
     */
    final Color WHITE                    = new Color(0xFF, 0xFF, 0xFF);
    final Color SNOW                    = new Color(0xFF, 0xFA, 0xFA);
    final Color HONEYDEW                = new Color(0xF0, 0xFF, 0xF0);
    final Color MINT_CREAM                = new Color(0xF5, 0xFF, 0xFA);
    final Color AZURE                    = new Color(0xF0, 0xFF, 0xFF);
    final Color ALICE_BLUE              = new Color(0xF0, 0xF8, 0xFF);
    final Color GHOST_WHITE              = new Color(0xF8, 0xF8, 0xFF);
    final Color WHITE_SMOKE             = new Color(0xF5, 0xF5, 0xF5);
    final Color SEASHELL                = new Color(0xFF, 0xF5, 0xEE);
    final Color BEIGE                    = new Color(0xF5, 0xF5, 0xDC);
    final Color OLD_LACE                 = new Color(0xFD, 0xF5, 0xE6);
    final Color FLORAL_WHITE            = new Color(0xFF, 0xFA, 0xF0);
    final Color IVORY                    = new Color(0xFF, 0xFF, 0xF0);
    final Color ANTIQUE_WHITE           = new Color(0xFA, 0xEB, 0xD7);
    final Color LINEN                     = new Color(0xFA, 0xF0, 0xE6);
    final Color LAVENDER_BLUSH          = new Color(0xFF, 0xF0, 0xF5);
    final Color MISTY_ROSE              = new Color(0xFF, 0xE4, 0xE1);
    final Color GAINSBORO               = new Color(0xDC, 0xDC, 0xDC);
    /**
     * Each gray repeats one value in all three components, from GAINSBORO at 0xDC (220) down to
     * DIM_GRAY at 0x69 (105). DARK_GRAY at 0xA9 (169) is brighter than GRAY at 0x80 (128).
     */
    final Color LIGHT_GRAY              = new Color(0xD3, 0xD3, 0xD3);
    final Color SILVER                  = new Color(0xC0, 0xC0, 0xC0);
    final Color DARK_GRAY               = new Color(0xA9, 0xA9, 0xA9);
    final Color GRAY                    = new Color(0x80, 0x80, 0x80);
    final Color DIM_GRAY                = new Color(0x69, 0x69, 0x69);
    /**
     * The slate grays have unequal components that rise toward blue. LIGHT_SLATE_GRAY steps 0x77,
     * 0x88, 0x99 by 0x11 (17) each, which tints it slightly blue.
     */
    final Color LIGHT_SLATE_GRAY        = new Color(0x77, 0x88, 0x99);
    final Color SLATE_GRAY                = new Color(0x70, 0x80, 0x90);
    final Color DARK_SLATE_GRAY         = new Color(0x2F, 0x4F, 0x4F);
    /**
     * All components at 0x00, the lower end of every range in this table.
     */
    final Color BLACK                   = new Color(0x00, 0x00, 0x00);
}
