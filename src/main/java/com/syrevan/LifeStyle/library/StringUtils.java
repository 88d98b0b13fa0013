package com.syrevan.LifeStyle.library;

import java.text.Normalizer;

public class StringUtils {

    /** "Conceição" becomes "Conceicao": the letters without their accents. */
    public static String stripAccents(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
